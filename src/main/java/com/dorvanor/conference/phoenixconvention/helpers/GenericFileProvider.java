/*
 * Subclasses FileProvider unchanged, inheriting all of its behavior.
 */
package com.dorvanor.conference.phoenixconvention.helpers;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
