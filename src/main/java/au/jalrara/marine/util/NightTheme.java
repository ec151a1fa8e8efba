package au.jalrara.marine.util;

import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;

/**
 * NightTheme - a dark Metal theme for use on the bridge at night: near-black
 * backgrounds (the same greys as DataView's night colours) and dim red text.
 */
public class NightTheme extends DefaultMetalTheme
{
  /**
   * The primary reds run from the brightest, PRIMARY1, to the darkest, PRIMARY3. The secondary
   * greys run the same way.
   */
  private static final ColorUIResource PRIMARY1 = new ColorUIResource(120, 40, 40);
  private static final ColorUIResource PRIMARY2 = new ColorUIResource(72, 32, 32);
  private static final ColorUIResource PRIMARY3 = new ColorUIResource(56, 28, 28);
  private static final ColorUIResource SECONDARY1 = new ColorUIResource(80, 80, 80);
  private static final ColorUIResource SECONDARY2 = new ColorUIResource(48, 48, 48);
  private static final ColorUIResource SECONDARY3 = new ColorUIResource(32, 32, 32);
  /**
   * Metal draws text in its "black" and field backgrounds in its "white". The names are these
   * roles, so BLACK is the dim red text and WHITE the near-black background.
   */
  private static final ColorUIResource BLACK = new ColorUIResource(170, 60, 60);
  private static final ColorUIResource WHITE = new ColorUIResource(24, 24, 24);

  /** The theme's name. */
  public String getName()
  {
    return "Night";
  }

  protected ColorUIResource getPrimary1()
  {
    return PRIMARY1;
  }

  protected ColorUIResource getPrimary2()
  {
    return PRIMARY2;
  }

  protected ColorUIResource getPrimary3()
  {
    return PRIMARY3;
  }

  protected ColorUIResource getSecondary1()
  {
    return SECONDARY1;
  }

  protected ColorUIResource getSecondary2()
  {
    return SECONDARY2;
  }

  protected ColorUIResource getSecondary3()
  {
    return SECONDARY3;
  }

  /** The text colour: dim red. */
  protected ColorUIResource getBlack()
  {
    return BLACK;
  }

  /** The background of fields and lists: near black. */
  protected ColorUIResource getWhite()
  {
    return WHITE;
  }
}
