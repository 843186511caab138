/*
 * Subclasses FileProvider unchanged, giving the app its own provider class.
 */
package lorlelix.andrew.headachelog;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
