/*
 * Pulls values out of page HTML by plain string searching rather than parsing. Methods that take
 * an sHTML parameter search that argument (the parameter shadows the static field) and hand back
 * the supplied default, or null in getJSvar, when an index lookup throws. The no-argument Get*
 * methods instead walk the static sHTML field as a cursor. A caller loads a page with setHTML and
 * then calls one Get* method repeatedly: each call returns one block and moves sHTML forward past
 * it, and when the marker is gone it sets sHTML to null and returns null. Since there is only one
 * cursor, mixing different Get* methods on one loaded page shares the same position.
 */
package ar.com.lorvabex.xbox.pro.logic;

import ar.com.lorvabex.xbox.pro.util.LogInternal;

public class Parser {

	/**
	 * Cursor over the loaded page. Null means nothing is loaded or the page is used up; a Get*
	 * call then hits a NullPointerException, catches it and returns null.
	 */
	private static String sHTML = null;

	public static void setHTML(String _sHTML) {
		Parser.sHTML = _sHTML;
	}

	public static String getHTML() {
		return Parser.sHTML;
	}

	/**
	 * Takes the text from the login address up to the next double quote and overwrites sDefault
	 * with it. If the address is absent, iStart is -1, indexOf treats that start as 0, and
	 * substring(-1, ...) throws, so the caught exception leaves sDefault as the result.
	 */
	public static String getLoginURL(String sHTML, String sDefault) {

		try {
			int iStart = sHTML.indexOf("https://login.live.com/login.srf");
			int iEnd = sHTML.indexOf("\"", iStart) - 1;
			sDefault = sHTML.substring(iStart, iEnd);

		} catch (Exception ex) {
			LogInternal.log(ex.getLocalizedMessage());
		}

		return sDefault;
	}

	/**
	 * Same search as getLoginURL, for the post address, ending at a single quote instead of a
	 * double quote.
	 */
	public static String getPostURL(String sHTML, String sDefault) {

		try {
			int iStart = sHTML
					.indexOf("https://login.live.com/ppsecure/post.srf?wa=wsignin1.0");
			int iEnd = sHTML.indexOf("'", iStart) - 1;
			sDefault = sHTML.substring(iStart, iEnd);

		} catch (Exception ex) {
			LogInternal.log(ex.getLocalizedMessage());
		}

		return sDefault;
	}

	/**
	 * Finds the next single quote after the end of sVar and removes every occurrence of sVar from
	 * the cut, so only what follows the name remains. There is no default parameter, so a missing
	 * sVar yields null.
	 */
	public static String getJSvar(String sHTML, String sVar) {
		String sDefault = null;

		try {
			int iStart = sHTML.indexOf(sVar);
			int iEnd = sHTML.indexOf("'", iStart + sVar.length()) - 1;
			sDefault = sHTML.substring(iStart, iEnd).replace(sVar, "");

		} catch (Exception ex) {
			LogInternal.log(ex.getLocalizedMessage());
		}

		return sDefault;
	}

	/**
	 * Returns one activity block per call, starting one character past the marker's opening quote
	 * and running up to the next marker's quote.
	 */
	public static String GetLastPlayedGame() {

		String sResult = null;

		try {
			int ix = sHTML.indexOf("\"ActivitySlot\"");
			if (ix == -1) {
				sHTML = null;
				sResult = null;
			} else {
				int ixStart = ix + 1;
				int ixNextSlot = sHTML.indexOf("\"ActivitySlot\"", ixStart);
				if (ixNextSlot == -1) {
					// Last block: it runs to the final "ProfileViewContent marker and the page
					// counts as used up.
					int ixEnd = sHTML.lastIndexOf("\"ProfileViewContent");
					sResult = sHTML.substring(ixStart, ixEnd).trim();
					sHTML = null;
				} else {
					// The window extends 30 characters past the next marker so it fully contains
					// it. With ixStart 101 and ixNextSlot 600, the window is [101, 630),
					// lastIndexOf finds the marker at 499 inside it, and the result is page text
					// 101 to 599.
					String sHTMLTemp = sHTML.substring(ixStart,
							ixNextSlot + 30);
					int ixEnd = sHTMLTemp.lastIndexOf("\"ActivitySlot\"");
					sResult = sHTMLTemp.substring(0, ixEnd);
					// Eleven is the length of "<div class=", so with ixNextSlot 600 the cursor
					// restarts at 589, at the element that opens the next block.
					sHTML = sHTML.substring(ixNextSlot - 11);
				}
			}
		} catch (Exception ex) {
			LogInternal.log(ex.getLocalizedMessage());
			sResult = null;
		}
		return sResult;
	}

	/*
	 * "<div class=\"LineItem\">"
	 */
	public static String GetGame() {

		// Same cursor walk as GetLastPlayedGame, over "LineItem" blocks, with "ShellFooterContent"
		// ending the last block and "<br />" tags stripped. An exception falls through to the null
		// return after the catch.
		String sResult = null;

		try {
			int ix = sHTML.indexOf("\"LineItem\"");
			if (ix == -1) {
				sHTML = null;
				sResult = null;
			} else {
				int ixStart = ix + 1;
				int ixEnd;

				int ixNextSlot = sHTML.indexOf("\"LineItem\"", ixStart);
				if (ixNextSlot == -1) {
					ixEnd = sHTML.lastIndexOf("\"ShellFooterContent\"");
					sResult = sHTML.substring(ixStart, ixEnd).trim();
					sHTML = null;
				} else {
					String sHTMLTemp = sHTML.substring(ixStart,
							ixNextSlot + 30);
					ixEnd = sHTMLTemp.lastIndexOf("\"LineItem\"");
					sResult = sHTMLTemp.substring(0, ixEnd);

					sHTML = sHTML.substring(ixNextSlot - 11);
				}

				sResult = sResult.replace("<br />", "");
			}
			return sResult;
		} catch (Exception ex) {
			LogInternal.log(ex.getLocalizedMessage());
		}

		return null;
	}

	/**
	 * Same walk over "SpaceItem" blocks, with the last block ending at "ShellFooterContent". No
	 * "<br />" stripping happens here.
	 */
	public static String GetAchievement() {

		String sResult = null;

		try {
			int ix = sHTML.indexOf("\"SpaceItem\"");
			if (ix == -1) {
				sHTML = null;
				sResult = null;
			} else {
				int ixStart = ix + 1;
				int ixNextSlot = sHTML.indexOf("\"SpaceItem\"", ixStart);
				if (ixNextSlot == -1) {
					int ixEnd = sHTML.lastIndexOf("\"ShellFooterContent\"");
					sResult = sHTML.substring(ixStart, ixEnd).trim();
					sHTML = null;
				} else {
					String sHTMLTemp = sHTML.substring(ixStart,
							ixNextSlot + 30);
					int ixEnd = sHTMLTemp.lastIndexOf("\"SpaceItem\"");
					sResult = sHTMLTemp.substring(0, ixEnd);

					sHTML = sHTML.substring(ixNextSlot - 11);
				}
			}
		} catch (Exception ex) {
			LogInternal.log(ex.getLocalizedMessage());
			sResult = null;
		}
		return sResult;
	}

	/**
	 * Walks fc-request panels. The last block ends at the final ">" in the remaining text, and the
	 * rewind uses "<div class=".length(), the same 11 as the literal used above.
	 */
	public static String GetFriendPending() {
		// AMIGOS EN PENDIENTES

		String sResult = null;

		try {
			int ix = sHTML.indexOf("\"fc-content-panel fc-request\"");
			if (ix == -1) {
				sHTML = null;
				sResult = null;
			} else {
				int ixStart = ix + 1;
				int ixNextSlot = sHTML.indexOf(
						"\"fc-content-panel fc-request\"", ixStart);
				if (ixNextSlot == -1) {
					int ixEnd = sHTML.lastIndexOf(">");
					sResult = sHTML.substring(ixStart, ixEnd).trim();
					sHTML = null;
				} else {
					String sHTMLTemp = sHTML.substring(ixStart,
							ixNextSlot + 30);
					int ixEnd = sHTMLTemp
							.lastIndexOf("\"fc-content-panel fc-request\"");
					sResult = sHTMLTemp.substring(0, ixEnd);

					sHTML = sHTML.substring(ixNextSlot - "<div class=".length());
				}

				sResult = sResult.replace("<br />", "");
			}

			return sResult;
		} catch (Exception ex) {
			LogInternal.log(ex.getLocalizedMessage());
		}

		return null;
	}

	/**
	 * Identical to GetFriendPending, but for panels marked fc-friend.
	 */
	public static String GetFriend() {
		// AMIGOS EN LISTA

		String sResult = null;

		try {
			int ix = sHTML.indexOf("\"fc-content-panel fc-friend\"");
			if (ix == -1) {
				sHTML = null;
				sResult = null;
			} else {
				int ixStart = ix + 1;
				int ixNextSlot = sHTML.indexOf(
						"\"fc-content-panel fc-friend\"", ixStart);
				if (ixNextSlot == -1) {
					int ixEnd = sHTML.lastIndexOf(">");
					sResult = sHTML.substring(ixStart, ixEnd).trim();
					sHTML = null;
				} else {
					String sHTMLTemp = sHTML.substring(ixStart,
							ixNextSlot + 30);
					int ixEnd = sHTMLTemp
							.lastIndexOf("\"fc-content-panel fc-friend\"");
					sResult = sHTMLTemp.substring(0, ixEnd);

					sHTML = sHTML.substring(ixNextSlot - "<div class=".length());
				}

				sResult = sResult.replace("<br />", "");
			}

			return sResult;
		} catch (Exception ex) {
			LogInternal.log(ex.getLocalizedMessage());
		}

		return null;
	}

	/**
	 * Walks "grid-4" blocks and ends the last one at "BodyFooter". The window past the next marker
	 * is only 20 characters, still wider than the 8-character marker.
	 */
	public static String GetEventDay() {
		String sResult = null;

		try {
			int ix = sHTML.indexOf("\"grid-4\"");
			if (ix == -1) {
				sHTML = null;
				sResult = null;
			} else {
				int ixStart = ix + 1;
				int ixNextSlot = sHTML.indexOf("\"grid-4\"", ixStart);
				if (ixNextSlot == -1) {
					int ixEnd = sHTML.lastIndexOf("\"BodyFooter\"");
					sResult = sHTML.substring(ixStart, ixEnd).trim();
					sHTML = null;
				} else {
					String sHTMLTemp = sHTML.substring(ixStart,
							ixNextSlot + 20);
					int ixEnd = sHTMLTemp.lastIndexOf("\"grid-4\"");
					sResult = sHTMLTemp.substring(0, ixEnd);

					sHTML = sHTML.substring(ixNextSlot - "<div class=".length());
				}

				sResult = sResult.replace("<br />", "");
			}

			return sResult;
		} catch (Exception ex) {
			LogInternal.log(ex.getLocalizedMessage());
		}

		return null;
	}

	/**
	 * Unlike the slot walkers, a message ends at the first clear:both divider after its marker,
	 * not at the next marker. Text between that divider and the next message is skipped.
	 */
	public static String GetMessageRead() {
		String sResult = null;

		try {
			int ix = sHTML.indexOf("\"message read mc-message\"");
			if (ix == -1) {
				sHTML = null;
				sResult = null;
			} else {
				int ixStart = ix + 1;
				int ixEnd = sHTML.indexOf("<div style=\"clear:both;\"></div>",
						ixStart);

				// With no closing div, the rest of the text is the result and the cursor moves to
				// the end, so the next call finds nothing.
				if (ixEnd == -1) {
					sResult = sHTML.substring(ixStart).trim();
				} else {
					sResult = sHTML.substring(ixStart, ixEnd).trim();
				}

				// The cursor resumes 30 characters past the divider's start. The empty string,
				// unlike null, makes the next call take the not-found branch without throwing.
				sHTML = ixEnd == -1 ? "" : sHTML.substring(ixEnd + 30);

				sResult = sResult.replace("<br />", "");
			}

			return sResult;
		} catch (Exception ex) {
			LogInternal.log(ex.getLocalizedMessage());
		}
		return null;
	}

	/**
	 * Same as GetMessageRead, for the "message unread mc-message" marker.
	 */
	public static String GetMessageUnread() {
		String sResult = null;

		try {
			int ix = sHTML.indexOf("\"message unread mc-message\"");
			if (ix == -1) {
				sHTML = null;
				sResult = null;
			} else {
				int ixStart = ix + 1;
				int ixEnd = sHTML.indexOf("<div style=\"clear:both;\"></div>",
						ixStart);

				if (ixEnd == -1) {
					sResult = sHTML.substring(ixStart).trim();
				} else {
					sResult = sHTML.substring(ixStart, ixEnd).trim();
				}

				sHTML = ixEnd == -1 ? "" : sHTML.substring(ixEnd + 30);

				sResult = sResult.replace("<br />", "");
			}

			return sResult;
		} catch (Exception ex) {
			LogInternal.log(ex.getLocalizedMessage());
		}
		return null;
	}

	/**
	 * Same walk for the "message unread mc-friend" marker.
	 */
	public static String GetMessageRequest() {
		String sResult = null;
		try {
			int ix = sHTML.indexOf("\"message unread mc-friend\"");
			if (ix == -1) {
				sHTML = null;
				sResult = null;
			} else {
				int ixStart = ix + 1;
				int ixEnd = sHTML.indexOf("<div style=\"clear:both;\"></div>",
						ixStart);

				if (ixEnd == -1) {
					sResult = sHTML.substring(ixStart).trim();
				} else {
					sResult = sHTML.substring(ixStart, ixEnd).trim();
				}

				sHTML = ixEnd == -1 ? "" : sHTML.substring(ixEnd + 30);

				sResult = sResult.replace("<br />", "");
			}

			return sResult;
		} catch (Exception ex) {
			LogInternal.log(ex.getLocalizedMessage());
		}

		return null;
	}

	/**
	 * Same walk for the "message read mc-friend" marker.
	 */
	public static String GetMessageRequestRead() {
		String sResult = null;
		try {
			int ix = sHTML.indexOf("\"message read mc-friend\"");
			if (ix == -1) {
				sHTML = null;
				sResult = null;
			} else {
				int ixStart = ix + 1;
				int ixEnd = sHTML.indexOf("<div style=\"clear:both;\"></div>",
						ixStart);

				if (ixEnd == -1) {
					sResult = sHTML.substring(ixStart).trim();
				} else {
					sResult = sHTML.substring(ixStart, ixEnd).trim();
				}

				sHTML = ixEnd == -1 ? "" : sHTML.substring(ixEnd + 30);

				sResult = sResult.replace("<br />", "");
			}

			return sResult;
		} catch (Exception ex) {
			LogInternal.log(ex.getLocalizedMessage());
		}
		return null;
	}

	/**
	 * Obtenemos el numero del mes a partir de una abreviatura
	 */
	public static int GetMonth(String sMonth) {
		// Comparison ignores case, so "jan", "Jan" and "JAN" all give 0. The numbering is
		// zero-based like java.util.Calendar's month constants, and any other text gives -1. A
		// null argument throws NullPointerException because nothing here catches it.
		if (sMonth.equalsIgnoreCase("JAN")) {
			return 0;
		} else if (sMonth.equalsIgnoreCase("FEB")) {
			return 1;
		} else if (sMonth.equalsIgnoreCase("MAR")) {
			return 2;
		} else if (sMonth.equalsIgnoreCase("APR")) {
			return 3;
		} else if (sMonth.equalsIgnoreCase("MAY")) {
			return 4;
		} else if (sMonth.equalsIgnoreCase("JUN")) {
			return 5;
		} else if (sMonth.equalsIgnoreCase("JUL")) {
			return 6;
		} else if (sMonth.equalsIgnoreCase("AUG")) {
			return 7;
		} else if (sMonth.equalsIgnoreCase("SEP")) {
			return 8;
		} else if (sMonth.equalsIgnoreCase("OCT")) {
			return 9;
		} else if (sMonth.equalsIgnoreCase("NOV")) {
			return 10;
		} else if (sMonth.equalsIgnoreCase("DEC")) {
			return 11;
		}
		return -1;
	}

	/**
	 * Devuelve el texto entre la variable y el cierre "});", sin la variable.
	 */
	public static String GetJScriptValue(String sHTML, String variable,
			String sDefault) {
		try {
			// A missing variable gives -1, and substring with a negative start throws, so sDefault
			// is returned.
			int ixStart = sHTML.indexOf(variable);
			int ixEnd = sHTML.indexOf("});", ixStart);
			// Ending at ixEnd + 1 keeps the closing brace but drops ");". For "var d = {a:1});"
			// with variable "var d = ", ixEnd is 12, the cut is "var d = {a:1}", and replace
			// leaves "{a:1}".
			String sResult = sHTML.substring(ixStart, ixEnd + 1).trim();
			sResult = sResult.replace(variable, "");

			return sResult;
		} catch (Exception ex) {
			LogInternal.log(ex.getLocalizedMessage());
		}

		return sDefault;
	}

	/**
	 * Devuelve el texto entre la variable y el cierre "} ;", sin la variable.
	 */
	public static String GetJScriptMessagesValue(String sHTML, String variable,
			String sDefault) {
		try {
			int ixStart = sHTML.indexOf(variable);
			// Same as GetJScriptValue, but the closing is "} ;" with a space; the brace is again
			// kept.
			int ixEnd = sHTML.indexOf("} ;", ixStart);
			String sResult = sHTML.substring(ixStart, ixEnd + 1).trim();
			sResult = sResult.replace(variable, "");

			return sResult;
		} catch (Exception ex) {
			LogInternal.log(ex.getLocalizedMessage());
		}

		return sDefault;
	}

	public static String GetTagValue(String sHTML, String tag, String value,
			String inicio, String sDefault) {
		try {
			int ix = 0;
			// inicio narrows the search to the text after an anchor. If the anchor is absent, ix
			// is -1, which indexOf treats as 0.
			if (inicio != null) {
				ix = sHTML.indexOf(inicio);
			}

			// The +1 skips the "<". The ">" search starts ten characters further on, so a ">"
			// closer than that is passed over.
			int ixStart = sHTML.indexOf("<" + tag, ix) + 1;
			int ixEnd = sHTML.indexOf(">", ixStart + 10);

			// For <input type="hidden" value="42"> with tag "input" and value "value", this cut is
			// input type="hidden" value="42", and the steps below return 42.
			String sResult = sHTML.substring(ixStart, ixEnd).trim();

			// If the attribute is missing, ix is -1 and the first quoted value in the tag is
			// returned instead.
			ix = sResult.indexOf(value + "=");
			ixStart = sResult.indexOf("\"", ix) + 1;
			ixEnd = sResult.indexOf("\"", ixStart);

			sResult = sResult.substring(ixStart, ixEnd).trim();
			return sResult;

		} catch (Exception ex) {
			LogInternal.log(ex.getLocalizedMessage());
		}

		return sDefault;
	}

	public static String GetValue(String sHTML, String id, String sDefault) {
		try {
			// Returns the text between the next ">" after the quoted id and the following "<". For
			// <span id="gs">1200</span> with id "gs", that gives 1200.
			int ix = sHTML.indexOf("\"" + id + "\"");
			int ixStart = sHTML.indexOf(">", ix) + 1;
			int ixEnd = sHTML.indexOf("<", ixStart);

			String sResult = sHTML.substring(ixStart, ixEnd).trim();

			return sResult;
		} catch (Exception ex) {
			LogInternal.log(ex.getLocalizedMessage());
		}

		return sDefault;
	}

	public static String GetTagContent(String sHTML, String tag, String id,
			String inicio, String sDefault) {
		// inicio must be non-null: indexOf(null) throws NullPointerException here, outside the
		// try, and reaches the caller. An inicio that is not found leaves the whole text in play.
		int iInicio = sHTML.indexOf(inicio);
		if (iInicio != -1) {
			sHTML = sHTML.substring(iInicio);
		}

		if (id != null) {
			int i = sHTML.indexOf("\"" + id + "\"");
			if (i != -1) {
				sHTML = sHTML.substring(i);
			}
		}

		try {
			// Returns the leading text of the first "<tag" element after the anchor and id: the
			// text from its ">" to the next "<".
			int ix = sHTML.indexOf("<" + tag);
			int ixStart = sHTML.indexOf(">", ix) + 1;
			int ixEnd = sHTML.indexOf("<", ixStart);

			String sResult = sHTML.substring(ixStart, ixEnd).trim();

			LogInternal.log("Valor:" + sResult);

			return sResult;
		} catch (Exception ex) {
			ex.printStackTrace();
			LogInternal.log(ex.getLocalizedMessage());
		}

		return sDefault;
	}

	public static String GetProfileValue(String sHTML, String label,
			String sDefault) {

		// A missing label leaves i at -1, which indexOf treats as 0, so the first div on the page
		// is read rather than the default.
		int i = sHTML.indexOf("class=\"" + label + "\"");

		try {
			// The class attribute sits inside its own tag, so this finds the next div opened after
			// it and returns that div's leading text.
			int ix = sHTML.indexOf("<div", i);
			int ixStart = sHTML.indexOf(">", ix) + 1;
			int ixEnd = sHTML.indexOf("<", ixStart);

			String sResult = sHTML.substring(ixStart, ixEnd).trim();

			return sResult;
		} catch (Exception ex) {
			LogInternal.log(ex.getLocalizedMessage());
		}

		return sDefault;

	}

	/**
	 * Overload without the anchor step and without logging the value.
	 */
	public static String GetTagContent(String sHTML, String tag, String id,
			String sDefault) {
		if (id != null) {
			int i = sHTML.indexOf("\"" + id + "\"");
			if (i != -1) {
				sHTML = sHTML.substring(i);
			}
		}

		try {
			int ix = sHTML.indexOf("<" + tag);
			int ixStart = sHTML.indexOf(">", ix) + 1;
			int ixEnd = sHTML.indexOf("<", ixStart);

			String sResult = sHTML.substring(ixStart, ixEnd).trim();

			return sResult;
		} catch (Exception ex) {
			LogInternal.log(ex.getLocalizedMessage());
		}

		return sDefault;
	}

	public static String GetQuotedValue(String sHTML, String value,
			String sDefault) {
		try {
			// Returns the first single-quoted text after value. A missing value starts the search
			// at the beginning of the text.
			int ix = sHTML.indexOf(value);
			int ixStart = sHTML.indexOf("'", ix) + 1;
			int ixEnd = sHTML.indexOf("'", ixStart);

			String sResult = sHTML.substring(ixStart, ixEnd).trim();

			return sResult;
		} catch (Exception ex) {
			LogInternal.log(ex.getLocalizedMessage());
		}

		return sDefault;
	}

	public static String GetTagValueId(String sHTML, String tag, String value,
			String id, String sDefault) {
		try {
			// Looks backward from name="id" to the start of its element, so the wanted attribute
			// may come before or after name. For <input value="abc" name="t"> with tag "input",
			// value "value" and id "t", s ends before ">", lastIndexOf finds "<input", and abc is
			// returned.
			int ix = sHTML.indexOf("name=\"" + id + "\"");
			int ixEnd = sHTML.indexOf(">", ix);

			String s = sHTML.substring(0, ixEnd);

			int ixStart = s.lastIndexOf("<" + tag);

			String sResult = s.substring(ixStart).trim();

			ix = sResult.indexOf(value + "=");
			ixStart = sResult.indexOf("\"", ix) + 1;
			ixEnd = sResult.indexOf("\"", ixStart);

			sResult = sResult.substring(ixStart, ixEnd).trim();
			return sResult;

		} catch (Exception ex) {
			LogInternal.log(ex.getLocalizedMessage());
		}

		return sDefault;
	}

	public static String GetImage(String sHTML, String id, String sDefault) {
		try {
			// Reads src from the first <img at or after the quoted id, or from the start when id
			// is null. A ">" closer than ten characters after the tag start is passed over, as in
			// GetTagValue.
			int ix = 0;
			if (id != null)
				ix = sHTML.indexOf("\"" + id + "\"");

			int ixStart = sHTML.indexOf("<img", ix) + 1;
			int ixEnd = sHTML.indexOf(">", ixStart + 10);

			String sResult = sHTML.substring(ixStart, ixEnd).trim();

			ix = sResult.indexOf("src=");
			ixStart = sResult.indexOf("\"", ix) + 1;
			ixEnd = sResult.indexOf("\"", ixStart);

			sResult = sResult.substring(ixStart, ixEnd).trim();

			return sResult;

		} catch (Exception ex) {
			LogInternal.log(ex.getLocalizedMessage());
		}

		return sDefault;

	}

	/**
	 * Only spaces are encoded, as %20; every other character passes through unchanged.
	 */
	public static String NoSpaces(String sText) {
		if (sText == null) {
			return null;
		}

		return sText.replace(" ", "%20");
	}

}
