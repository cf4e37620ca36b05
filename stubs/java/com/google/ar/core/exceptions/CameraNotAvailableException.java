// Stand-in for ARCore's CameraNotAvailableException; the ARCore stand-in never throws it.
package com.google.ar.core.exceptions;

public class CameraNotAvailableException extends Exception {
}
