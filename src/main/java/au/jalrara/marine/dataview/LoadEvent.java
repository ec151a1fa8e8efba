package au.jalrara.marine.dataview;

import java.util.EventObject;

public class LoadEvent extends EventObject 
  {
  /**
   * Event types passed to the constructor; countChange maps them onto a running count of active
   * loads.
   */
  public static final int STARTED = 1;
  public static final int COMPLETED = 2;
  public static final int ABORTED = 3;
  public static final int INTERRUPTED = 4;

  protected int type_;

  /**
   * Create a new LoadEvent for the data loader and event type supplied
   */
  public LoadEvent(DataLoader dl, int type)
    { super(dl); type_ = type; }

  /**
   * Return the change this event makes to the count of active loads
   * @return 1 for STARTED, -1 for COMPLETED or ABORTED, 0 otherwise
   */
  public int countChange()
    {
    switch(type_)
      {
      case STARTED:
        return 1;
      case COMPLETED:
    // COMPLETED falls through to ABORTED, so both end one active load.
    case ABORTED:
        return -1;
      // INTERRUPTED and any unknown type leave the count unchanged.
      default:
        return 0;
        }
    }

  }
