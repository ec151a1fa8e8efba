/*
 * Empty marker interface in this package; it declares no members.
 */
package au.jalrara.marine.echo.esms;

public interface CruiseTable {
}
