/*
 * Contract for objects that take a night-mode flag through setNightMode and return a boolean.
 */
package au.jalrara.marine.util;

public interface NightViewable
{
    public boolean setNightMode(boolean mode);
}
