/*
 * The codeQuality extension read by SolreVexLicensePlugin.
 */
package com.solrevex.gradle

class CodeQualityConfiguration {
	/** check the source file headers; the headerCheck project property overrides it */
	Boolean headerCheck = false
	/** resolve headerFile against the root project */
	boolean headerCheckUseRootConfig = false
	String headerFile = 'config/HEADER'
	boolean headerCheckIgnoreErrors = false
	boolean thirdPartyLicenseCheck = false
	/** artifacts (group:name) left out of the third-party licence check */
	List<String> excludedThirdPartyLicenses = []
	boolean checkThirdPartyLicensesBeforeTest = false
}
