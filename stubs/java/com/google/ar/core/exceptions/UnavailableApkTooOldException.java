// Stand-in for ARCore's UnavailableApkTooOldException; the ARCore stand-in never throws it.
package com.google.ar.core.exceptions;

public class UnavailableApkTooOldException extends Exception {
}
