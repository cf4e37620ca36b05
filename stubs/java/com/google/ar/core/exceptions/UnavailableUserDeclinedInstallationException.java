// Stand-in for ARCore's UnavailableUserDeclinedInstallationException; the ARCore stand-in never throws it.
package com.google.ar.core.exceptions;

public class UnavailableUserDeclinedInstallationException extends Exception {
}
