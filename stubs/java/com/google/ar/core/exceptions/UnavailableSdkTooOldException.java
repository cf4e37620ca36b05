// Stand-in for ARCore's UnavailableSdkTooOldException; the ARCore stand-in never throws it.
package com.google.ar.core.exceptions;

public class UnavailableSdkTooOldException extends Exception {
}
