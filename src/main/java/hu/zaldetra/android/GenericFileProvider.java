package hu.zaldetra.android;

import androidx.core.content.FileProvider;

/**
 *
 * FileProvider subclass with the default behaviour
 */
public class GenericFileProvider extends FileProvider {
}
