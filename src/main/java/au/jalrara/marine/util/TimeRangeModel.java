package au.jalrara.marine.util;

import java.util.Date;

import javax.swing.DefaultBoundedRangeModel;
import javax.swing.SpinnerDateModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Model that keeps date models in step with a bounded range of int values,
 * counted in ticks of <code>scale</code> milliseconds since 1970.
 * <pre>
 * [start] ..   extend      .. [end]
 *         [now] .. [then]
 *
 * [min]..       extend      .. [max]
 * </pre>
 */
public class TimeRangeModel
  extends DefaultBoundedRangeModel
{

  /**
   * Default scale factor, set at minutes.
   */
  public static final long DEFAULT_SCALE = 60000;

  /**
   * Model for the date associated with minimum.
   */
  SpinnerDateModel start; // Lower

  /**
   * Model for the date associated with maximum.
   */
  SpinnerDateModel end; //Upper

  /**
   * Model for the date associated with the value.
   */
  SpinnerDateModel now;

  /**
   * Model for the date currently associated with upper (value + extend);
   */
  SpinnerDateModel then;

  /**
   * Scale factor between milliseconds and ticks;
   */
  long scale = DEFAULT_SCALE;

  /**
   * Set while the extent is taken from the then model, so the model's own change does not write
   * back into then during that update.
   */
  boolean isAdjusting = false;

  /**
   * Construct a model from four date models.
   * @param start Controls range minimum.
   * @param end Controls range maximum.
   * @param now Controls range value.
   * @param then Controls value + extend.
   */
  public TimeRangeModel(SpinnerDateModel start, SpinnerDateModel end, SpinnerDateModel now, SpinnerDateModel then)
  {
    // Dates become int ticks by dividing by scale; with minutes, one hour is 60 ticks. The int
    // cast overflows for a scale of about one second or less with current dates.
    setRangeProperties((int)(now.getDate().getTime()/scale),
                       then == null ? 0 :
                       (int)((then.getDate().getTime() - now.getDate().getTime())/scale),
                       (int)(start.getDate().getTime()/scale),
                       (int)(end.getDate().getTime()/scale), true);
    setStartModel(start);
    setEndModel(end);
    setValueModel(now);
    if (then != null)
    {
      setExtentModel(then);
    }
  }

  public TimeRangeModel(SpinnerDateModel start, SpinnerDateModel end, SpinnerDateModel now)
  {
    setRangeProperties((int)(now.getDate().getTime()/scale),
                       0,
                       (int)(start.getDate().getTime()/scale),
                       (int)(end.getDate().getTime()/scale), true);
    setStartModel(start);
    setEndModel(end);
    setValueModel(now);
  }


   public void setStartModel(SpinnerDateModel model)
  {
    // Each listener reads the field, not model, so it follows whichever model was stored last; the
    // listener pair syncs both directions.
    model.addChangeListener(new ChangeListener()
    {
      public void stateChanged(ChangeEvent e)
      {
        // Calling setMinimum fires this model's listeners, which write back to start; that is
        // harmless while the values agree.
        setMinimum((int)(start.getDate().getTime()/scale));
      }
    });
    addChangeListener(new ChangeListener()
    {
      public void stateChanged(ChangeEvent e)
      {
        // Ticks multiply back to milliseconds as long, so the date is truncated to the scale, e.g.
        // 10:30:45 becomes 10:30 in minutes.
        start.setValue(new Date(getMinimum()*scale));
      }

    });
    start = model;
  }

  public void setEndModel(SpinnerDateModel model)
  {
    model.addChangeListener(new ChangeListener()
    {
      public void stateChanged(ChangeEvent e)
      {
        setMaximum((int)(end.getDate().getTime()/scale));
      }
    });
    addChangeListener(new ChangeListener()
    {
      public void stateChanged(ChangeEvent e)
      {
        end.setValue(new Date(getMaximum()*scale));
      }

    });
    end = model;
  }

  public void setValueModel(SpinnerDateModel model)
  {
    model.addChangeListener(new ChangeListener()
    {
      public void stateChanged(ChangeEvent e)
      {
        setValue((int)(now.getDate().getTime()/scale));
      }
    });
    addChangeListener(new ChangeListener()
    {
      public void stateChanged(ChangeEvent e)
      {
        now.setValue(new Date(getValue()*scale));
      }

    });
    now = model;
  }


  public void setExtentModel(SpinnerDateModel model)
  {
    model.addChangeListener(new ChangeListener()
    {
      public void stateChanged(ChangeEvent e)
      {
        isAdjusting = true;
        setExtent(then == null ? 0 :
                  (int)((then.getDate().getTime()-now.getDate().getTime())/scale));
        isAdjusting = false;
      }
    });
    addChangeListener(new ChangeListener()
    {
      public void stateChanged(ChangeEvent e)
      {
        // then is null until its model is set, and the constructor without then never sets it.
        if (then != null && !isAdjusting)
        {
         // then tracks value plus extent, so moving the value shifts then by the same amount.
         then.setValue(new Date((getValue() + getExtent())*scale));
        }
      }
    });
    then = model;
  }

  public long getScale()
  {
    return scale;
  }

  /**
   * Re-derives all four range numbers from the date models using the new scale; the dates
   * themselves are unchanged.
   */
  public void setScale(long scale)
  {
    this.scale = scale;
    setRangeProperties((int)(now.getDate().getTime()/scale),
                                            then == null ? 0 :
                                            (int)((then.getDate().getTime() - now.getDate().getTime())/scale),
                                            (int)(start.getDate().getTime()/scale),
                                            (int)(end.getDate().getTime()/scale), true);
  }


}
