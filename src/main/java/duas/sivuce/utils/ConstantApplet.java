/*
 * Holds the platform path separator and the fixed folder names used as directory constants.
 */
package duas.sivuce.utils;

import java.io.File;

public class ConstantApplet {

	public static final String separador = File.separator;

	public enum DIR_GENERAL {
		ID, MEASO, TR, SK, TD, CG, MDMIC, VGNOR, VGOBS, SKAUT, MECOR, MEAFO
	}

	public enum SUB_DIR {
		IN
	}
}
