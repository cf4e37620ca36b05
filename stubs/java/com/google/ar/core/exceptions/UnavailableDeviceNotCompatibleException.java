// Stand-in for ARCore's UnavailableDeviceNotCompatibleException; the ARCore stand-in never throws it.
package com.google.ar.core.exceptions;

public class UnavailableDeviceNotCompatibleException extends Exception {
}
