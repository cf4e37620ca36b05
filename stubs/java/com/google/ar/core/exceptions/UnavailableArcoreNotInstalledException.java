// Stand-in for ARCore's UnavailableArcoreNotInstalledException; the ARCore stand-in never throws it.
package com.google.ar.core.exceptions;

public class UnavailableArcoreNotInstalledException extends Exception {
}
