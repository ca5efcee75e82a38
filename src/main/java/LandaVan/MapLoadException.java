/*
 * Declares an empty checked exception type in the LandaVan package.
 */
package LandaVan;

public final class MapLoadException extends Exception
{
}
