/*
 * Maps each character of a string to its index in a 36-symbol alphabet of digits and uppercase
 * letters. It shifts each index by the index of the matching character in Value1, wrapping modulo
 * 36, then maps the results back to characters. code and decode apply the shift in opposite
 * directions, so decode(code(s)) gives back s for strings made of alphabet characters. main
 * round-trips a fixed list and prints each result to stdout on a match or stderr otherwise.
 */
package com.garvalio.util;

public class AndroidCode {

	 /**
	  * A character's index here is its numeric value.
	  */
	 static final String Code = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	 /**
	  * Equal to 36, the modulus for the shift.
	  */
	 static int OverflowCodeValue = Code.length();
	 /**
	  * Each character's index in Code is the shift for the same position of the input.
	  */
	 static final String Value1 = "ExampleKeyExampleKeyExampleKeyExampleK";

	 /**
	  * CodeValue must be declared first, because initAddValue calls getCodeValue, which reads
	  * CodeValue during the same static initialisation.
	  */
	 static final int[] CodeValue = initCodeValue(),
			AddValue = initAddValue();

	// maps each character of Code to its index, up to 'Z'
	static int[] initCodeValue() {
		// The table is sized 'Z'+1 so any character up to 'Z' indexes it directly. Characters
		// below 'Z' that are not in Code, such as '-', keep the default 0 and so read like '0'.
		int max = 'Z' + 1;
		int[] CodeValue = new int[max];
		for (int i = 0, ll = Code.length(); i < ll; i++) {
			char c = Code.charAt(i);
			// Every character of Code is at most 'Z', so this branch never runs for the current
			// alphabet.
			if (c >= max)
				System.err.format("Code[%s]Error at[%d],", c, i);
			else
				CodeValue[c] = i;
		}
		return CodeValue;
	}

	static int[] initAddValue() {
		int[] AddValue = new int[Value1.length()];
		for (int i = 0, ll = AddValue.length; i < ll; i++)
			AddValue[i] = getCodeValue(Value1.charAt(i));
		return AddValue;
	}

	static int getCodeValue(char A) {
		char c = Character.toUpperCase(A);
		// Lowercase is folded first, so 'a' gives 10 like 'A'; anything above 'Z' after folding,
		// such as '_', gives -1.
		return c >= CodeValue.length ? -1 : CodeValue[c];
	}

	static char getValueCode(int v) {
		// Out-of-range values become '?'.
		return v >= OverflowCodeValue || v < 0 ? '?' : Code.charAt(v);
	}

	static int[] getCodeValues(String ids) {

		int[] cv = new int[ids.length()];
		for (int i = 0, ll = cv.length; i < ll; i++)
			cv[i] = getCodeValue(ids.charAt(i));
		return cv;

	}

	static String getValueCodes(int[] ids) {
		char[] cs = new char[ids.length];
		for (int i = 0, ll = ids.length; i < ll; i++)
			cs[i] = getValueCode(ids[i]);
		return new String(cs);
	}

	/**
	 * Only the first min(values.length, Value1's length) positions are shifted, and later
	 * positions stay 0 and come out as '0'. For example, with a shift of 10, the value 30 encodes
	 * to 40 % 36 = 4, and decoding gives 4 - 10 = -6, plus 36, which is 30.
	 */
	public static int[] codeValues(boolean code, int[] values) {
		int max = Math.min(values.length, AddValue.length);
		int[] newValues = new int[values.length];
		for (int i = 0; i < max; i++) {
			int v = -1;
			if (code) {
				v = values[i] + AddValue[i];
				if (v >= OverflowCodeValue)
					v = (v % OverflowCodeValue);
			} else {
				v = values[i] - AddValue[i];
				// A single add of 36 suffices because both the input and the shift are below 36.
				if (v < 0)
					v = v + OverflowCodeValue;
			}
			newValues[i] = v;
		}
		return newValues;
	}

	public static int[] codeValues(int[] values) {
		return codeValues(true, values);
	}

	public static int[] decodeValues(int[] values) {
		return codeValues(false, values);
	}

	/**
	 * For example, if position 0's shift were 10, 'Q' (26) would become 36, which wraps to 0 and
	 * gives '0'; decode turns it back into 'Q'.
	 */
	public static String code(String ids) {
		int[] cvs = getCodeValues(ids);
		int[] newCV = codeValues(cvs);
		String code = getValueCodes(newCV);
		return code;
	}

	public static String decode(String ids) {
		int[] cvs = getCodeValues(ids);
		int[] newCV = decodeValues(cvs);
		String code = getValueCodes(newCV);
		return code;
	}

	public static void main(String[] args) {

		 String[] codes = 
				 new String[] { "0CTNMRW06WH52YY3SKQ133G", "0D6PZEDAJMDY8ZWXP9V8DL5",
				 "0F2WMHCX21CUPNV8PG67LDF", "42S2NN0THFVTBKSL585GPB6",
				 "5BLB04ZNSXVXRZSEBS4QHF3", "76V4264JRGPGRRZ5PFLU1MZ",
				 "BPB3EZ6E73EZUERGP9FP9QN", "CVVQTG6UV6NN42JD5DH2HRF",
				 "FTRUDZGR78374WS756GJK9K", "GA0RZPR6NDA9WYGJ1FKZ61Y",
				 "JB4804LXC1GYGE3VYYVTYWJ", "JD114WJ2ZHJH7DYV4F87NHE",
				 "QJ4U4AK5MM97BK7JXFWF63P", "QNVS4T6JGHRL8AN90RWQLKJ",
				 "QQ7LXXU89ZTC69REBTUDBZ9", "V5RLHDSGDVBCHG4817JN3US",
				 "YDL6HD1RGTTDSKEYEKDTCRU", "YSWJCVEP4ZJH46AZ1XYHMXD",
				 };
		 int len=codes.length;
		String[] ss=new String[len];
		for (int i = 0; i < len; i++) {
			String ordinal = codes[i];
			String coded = code(ordinal);
			String decoded = decode(coded);
			// A mismatch sends that line to stderr.
			boolean same = decoded.equals(ordinal);
			String msg = String.format("%d.Olginal[%s]Code[%s]decoded[%s]same[%s]\n", i,
					ordinal, coded, decoded, same);
			if (same)
				System.out.print(msg);
			else
				System.err.print(msg);
		}
	}
}
