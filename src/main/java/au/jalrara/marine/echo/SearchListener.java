/*
 * Receives the text position where a searched string was found.
 */
package au.jalrara.marine.echo;

import java.util.EventListener;

public interface SearchListener extends EventListener
{
   public void stringFound(String search, int pos);
}
