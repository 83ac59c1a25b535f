/*
 * Maps an investigation error code to a string resource id. Only the seven listed negative codes
 * have their own text, and any other code, zero and positive values included, gets the
 * undefined-error string.
 */
package app.comm;

import com.siemens.siveillancevms.R;

public class InvestigationErrorMapper {
	public static int getErrorTextResource(int code) {
		switch (code) {
		case -1:
			return R.string.investigation_error_text_1;
		case -10:
			return R.string.investigation_error_text_10;
		case -11:
			return R.string.investigation_error_text_11;
		case -103:
			return R.string.investigation_error_text_103;
		case -104:
			return R.string.investigation_error_text_104;
		case -105:
			return R.string.investigation_error_text_105;
		case -109:
			return R.string.investigation_error_text_109;
		default:
			return R.string.investigation_error_undefined;
		}
	}
}
