/*
 * Adds nothing to FileProvider; all file-sharing behaviour is inherited.
 */
package com.platform.epoch;

import androidx.core.content.FileProvider;

public class ProfileProvider extends FileProvider {
}
