package au.jalrara.marine.echo.data.echo;

/**
 * Instances of the EchogramType class represent echogram instrument types.
 */
public class EchogramType {
    protected String device_;
    }
