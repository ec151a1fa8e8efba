package au.jalrara.marine.echo.esms;

/**
 * ClassWorksheetTable class contains constants specifically for accessing
 * class_worksheets node of ESMS database
 */
public interface ClassWorksheetTable {

	/**
	 * Type of ClassWorksheet: unknown/undeclared.
	 */
	int CT_NONE = 0;

	/**
	 * Type of Worksheet: echogram.
	 */
	int CT_ECHOGRAM = 1;

}
