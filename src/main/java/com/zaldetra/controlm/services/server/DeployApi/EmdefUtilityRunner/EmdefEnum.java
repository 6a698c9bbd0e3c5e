/*
 * Each constant pairs a name with its literal text, read through getValue.
 */
package com.zaldetra.controlm.services.server.DeployApi.EmdefUtilityRunner;

/**
 * Fixed words of an emdef run: the application name its result is stored under, the two flags that
 * name an output file, the separator of the composed result and the two flow words.
 */
public enum EmdefEnum {

	EMDEF_APP("emdef"),
	OUT("-out"),
	OUT_FILE("-outFile"),
	DELIMITER("|"),
	EMDEF_EXPORT_FLOW("export"),
	EMDEF_IMPORT_FLOW("import");

	/**
	 * The literal text of the constant, e.g. OUT gives "-out".
	 */
	private final String value;

	EmdefEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
