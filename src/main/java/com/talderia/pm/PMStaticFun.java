/*
 * Static helpers that describe measurement channels of a loop device, using system configuration
 * reached through the MCFacade singleton. GetCHName turns a CHName constant into a configured
 * display name. GetCHAttr calls GetCHName, reads raw parameter values from the LoopCard device's
 * parameter map, scales them, and returns name, value, upper limit and lower limit as four display
 * strings. GetInputName maps input numbers 1 to 12 onto the string keys that GetCHAttr reads
 * directly for the E and T channels. The class keeps no state between calls, so the methods can be
 * called in any order.
 */
package com.talderia.pm;

import com.talderia.mcframe.MCFacade;

public class PMStaticFun {
	static public String iFormat;
	static public String uFormat;

	public PMStaticFun() {

	}

	/**
	 * Reads the system configuration node "voltage" on every call.
	 */
	public static String getuFormat() {
		return MCFacade.Instance().GetSysCfgNode("voltage");
	}

	/**
	 * Reads the system configuration node "current" on every call.
	 */
	public static String getiFormat() {
		return MCFacade.Instance().GetSysCfgNode("current");
	}

	/**
	 * 获取测点通道名称
	 * 
	 */
	public static String GetCHName(CHName ch) {
		// Starts empty, so any constant without a case here returns "". This includes E1 to E3 and
		// T1 to T3, which GetCHAttr labels itself. A null ch makes the enum switch throw
		// NullPointerException.
		String strChName = "";

		// Each listed case looks up the configuration node whose name is spelled exactly like the
		// enum constant, so a new channel needs both a case here and a matching node.
		switch (ch) {
		case U1FA:
			strChName = MCFacade.Instance().GetSysCfgNode("U1FA");
			break;
		case U1FB:
			strChName = MCFacade.Instance().GetSysCfgNode("U1FB");
			break;
		case U1FC:
			strChName = MCFacade.Instance().GetSysCfgNode("U1FC");
			break;
		case U2FA:
			strChName = MCFacade.Instance().GetSysCfgNode("U2FA");
			break;
		case U2FB:
			strChName = MCFacade.Instance().GetSysCfgNode("U2FB");
			break;
		case U2FC:
			strChName = MCFacade.Instance().GetSysCfgNode("U2FC");
			break;
		case U1:
			strChName = MCFacade.Instance().GetSysCfgNode("U1");
			break;
		case U2:
			strChName = MCFacade.Instance().GetSysCfgNode("U2");
			break;
		case U3:
			strChName = MCFacade.Instance().GetSysCfgNode("U3");
			break;
		case U4:
			strChName = MCFacade.Instance().GetSysCfgNode("U4");
			break;
		case U5:
			strChName = MCFacade.Instance().GetSysCfgNode("U5");
			break;
		case U6:
			strChName = MCFacade.Instance().GetSysCfgNode("U6");
			break;
		case I1FA:
			strChName = MCFacade.Instance().GetSysCfgNode("I1FA");
			break;
		case I1FB:
			strChName = MCFacade.Instance().GetSysCfgNode("I1FB");
			break;
		case I1FC:
			strChName = MCFacade.Instance().GetSysCfgNode("I1FC");
			break;
		case I1:
			strChName = MCFacade.Instance().GetSysCfgNode("I1");
			break;
		case I2:
			strChName = MCFacade.Instance().GetSysCfgNode("I2");
			break;
		case I3:
			strChName = MCFacade.Instance().GetSysCfgNode("I3");
			break;
		case I4:
			strChName = MCFacade.Instance().GetSysCfgNode("I4");
			break;
		case I5:
			strChName = MCFacade.Instance().GetSysCfgNode("I5");
			break;
		case I6:
			strChName = MCFacade.Instance().GetSysCfgNode("I6");
			break;

		}

		return strChName;
	}

	/**
	 * 获取模拟量输入通道名称
	 * 
	 */
	public static String GetInputName(int i) {
		// Inputs outside 1 to 12 fall through every case and return "".
		String inputName = "";
		switch (i) {
		case 1:
			inputName = "ADD_UA1_INPUT";
			break;
		case 2:
			inputName = "ADD_UB1_INPUT";
			break;
		case 3:
			inputName = "ADD_UC1_INPUT";
			break;
		case 4:
			inputName = "ADD_UA2_INPUT";
			break;
		case 5:
			inputName = "ADD_UB2_INPUT";
			break;
		case 6:
			inputName = "ADD_UC2_INPUT";
			break;
		case 7:
			inputName = "ADD_IA_INPUT";
			break;
		case 8:
			inputName = "ADD_IB_INPUT";
			break;
		case 9:
			inputName = "ADD_IC_INPUT";
			break;
		case 10:
			inputName = "ADD_IA1_INPUT";
			break;
		case 11:
			inputName = "ADD_IB1_INPUT";
			break;
		case 12:
			inputName = "ADD_IC1_INPUT";
			break;
		}
		return inputName;
	}

	/**
	 * 获取测点通道的基本信息
	 * 
	 */

	public static String[] GetCHAttr(CHName ch, int nRtu, int nLoop, int ct) {
		// Slot 0 holds the name and slots 1 to 3 hold value, upper limit and lower limit, each
		// with its unit appended. Unassigned slots stay null.
		String channelAttr[] = new String[4];

		// 通道基本信息
		String name = "";
		String unit = "";
		// Raw voltage and current registers hold tenths, so dividing by 10 gives real units. For
		// example, a raw 2205 becomes 220.5.
		float accu = 10;
		float iAccu = 10;
		float value = 0;
		float up = 0;
		float low = 0;

		// The device is fetched with nRtu as both arguments and cast to LoopCard, so the call only
		// works when that device is a LoopCard.
		LoopCard loop = (LoopCard) (MCFacade.Instance().GetDevice(nRtu, nRtu));

		switch (ch) {
		case U1FA:
			name = GetCHName(ch);

			// Each loop owns a block of 12 numeric keys starting at 3072. Voltage uses offsets 3,
			// 6 and 7 for value, upper limit and lower limit. For nLoop = 2 the keys are 3087,
			// 3090 and 3091. nLoop must start at 1: nLoop = 1 gives 3075.
			value = loop.getMapParms().get(
					String.valueOf(((nLoop - 1) * 12 + 3072 + 3)))
					/ accu;

			up = loop.getMapParms().get(
					String.valueOf(((nLoop - 1) * 12 + 3072 + 6)))
					/ accu;

			low = loop.getMapParms().get(
					String.valueOf(((nLoop - 1) * 12 + 3072 + 7)))
					/ accu;

			unit = "V";

			break;

		case U1FB:
			name = GetCHName(ch);
			// Every voltage constant reads the same three keys for the given loop. Only the name
			// taken from GetCHName differs between them.
			value = loop.getMapParms().get(
					String.valueOf(((nLoop - 1) * 12 + 3072 + 3)))
					/ accu;
			up = loop.getMapParms().get(
					String.valueOf(((nLoop - 1) * 12 + 3072 + 6)))
					/ accu;
			low = loop.getMapParms().get(
					String.valueOf(((nLoop - 1) * 12 + 3072 + 7)))
					/ accu;
			unit = "V";
			break;
		case U1FC:
			name = GetCHName(ch);
			value = loop.getMapParms().get(
					String.valueOf(((nLoop - 1) * 12 + 3072 + 3)))
					/ accu;
			up = loop.getMapParms().get(
					String.valueOf(((nLoop - 1) * 12 + 3072 + 6)))
					/ accu;
			low = loop.getMapParms().get(
					String.valueOf(((nLoop - 1) * 12 + 3072 + 7)))
					/ accu;
			unit = "V";
			break;
		case U2FA:
			name = GetCHName(ch);
			value = loop.getMapParms().get(
					String.valueOf(((nLoop - 1) * 12 + 3072 + 3)))
					/ accu;
			up = loop.getMapParms().get(
					String.valueOf(((nLoop - 1) * 12 + 3072 + 6)))
					/ accu;
			low = loop.getMapParms().get(
					String.valueOf(((nLoop - 1) * 12 + 3072 + 7)))
					/ accu;
			unit = "V";
			break;
		case U2FB:
			name = GetCHName(ch);
			value = loop.getMapParms().get(
					String.valueOf(((nLoop - 1) * 12 + 3072 + 3)))
					/ accu;
			up = loop.getMapParms().get(
					String.valueOf(((nLoop - 1) * 12 + 3072 + 6)))
					/ accu;
			low = loop.getMapParms().get(
					String.valueOf(((nLoop - 1) * 12 + 3072 + 7)))
					/ accu;
			unit = "V";
			break;
		case U2FC:
			name = GetCHName(ch);
			value = loop.getMapParms().get(
					String.valueOf(((nLoop - 1) * 12 + 3072 + 3)))
					/ accu;
			up = loop.getMapParms().get(
					String.valueOf(((nLoop - 1) * 12 + 3072 + 6)))
					/ accu;
			low = loop.getMapParms().get(
					String.valueOf(((nLoop - 1) * 12 + 3072 + 7)))
					/ accu;
			unit = "V";
			break;
		case U1:
			name = GetCHName(ch);
			value = loop.getMapParms().get(
					String.valueOf(((nLoop - 1) * 12 + 3072 + 3)))
					/ accu;
			up = loop.getMapParms().get(
					String.valueOf(((nLoop - 1) * 12 + 3072 + 6)))
					/ accu;
			low = loop.getMapParms().get(
					String.valueOf(((nLoop - 1) * 12 + 3072 + 7)))
					/ accu;
			unit = "V";
			break;
		case U2:
			name = GetCHName(ch);
			value = loop.getMapParms().get(
					String.valueOf(((nLoop - 1) * 12 + 3072 + 3)))
					/ accu;
			up = loop.getMapParms().get(
					String.valueOf(((nLoop - 1) * 12 + 3072 + 6)))
					/ accu;
			low = loop.getMapParms().get(
					String.valueOf(((nLoop - 1) * 12 + 3072 + 7)))
					/ accu;
			unit = "V";
			break;
		case U3:
			name = GetCHName(ch);
			value = loop.getMapParms().get(
					String.valueOf(((nLoop - 1) * 12 + 3072 + 3)))
					/ accu;
			up = loop.getMapParms().get(
					String.valueOf(((nLoop - 1) * 12 + 3072 + 6)))
					/ accu;
			low = loop.getMapParms().get(
					String.valueOf(((nLoop - 1) * 12 + 3072 + 7)))
					/ accu;
			unit = "V";
			break;
		case U4:
			name = GetCHName(ch);
			value = loop.getMapParms().get(
					String.valueOf(((nLoop - 1) * 12 + 3072 + 3)))
					/ accu;
			up = loop.getMapParms().get(
					String.valueOf(((nLoop - 1) * 12 + 3072 + 6)))
					/ accu;
			low = loop.getMapParms().get(
					String.valueOf(((nLoop - 1) * 12 + 3072 + 7)))
					/ accu;
			unit = "V";
			break;

		case U5:
			name = GetCHName(ch);
			value = loop.getMapParms().get(
					String.valueOf(((nLoop - 1) * 12 + 3072 + 3)))
					/ accu;
			up = loop.getMapParms().get(
					String.valueOf(((nLoop - 1) * 12 + 3072 + 6)))
					/ accu;
			low = loop.getMapParms().get(
					String.valueOf(((nLoop - 1) * 12 + 3072 + 7)))
					/ accu;
			unit = "V";
			break;

		case U6:
			name = GetCHName(ch);
			value = loop.getMapParms().get(
					String.valueOf(((nLoop - 1) * 12 + 3072 + 3)))
					/ accu;
			up = loop.getMapParms().get(
					String.valueOf(((nLoop - 1) * 12 + 3072 + 6)))
					/ accu;
			low = loop.getMapParms().get(
					String.valueOf(((nLoop - 1) * 12 + 3072 + 7)))
					/ accu;
			unit = "V";
			break;
		case I1FA:
			name = GetCHName(ch);
			// Current uses offset 4 for the value and offset 8 for the upper limit, then scales by
			// ct after dividing by 10. For example, with nLoop = 1, raw 50 and ct = 20, key 3076
			// gives 50 / 10 * 20 = 100.0A.
			value = loop.getMapParms().get(
					String.valueOf(((nLoop - 1) * 12 + 3072 + 4)))
					/ iAccu * ct;
			up = loop.getMapParms().get(
					String.valueOf(((nLoop - 1) * 12 + 3072 + 8)))
					/ iAccu * ct;
			// Current channels have no stored lower limit, so it is always reported as 0.
			low = 0;
			unit = "A";
			break;
		case I1FB:
			name = GetCHName(ch);
			value = loop.getMapParms().get(
					String.valueOf(((nLoop - 1) * 12 + 3072 + 4)))
					/ iAccu * ct;
			up = loop.getMapParms().get(
					String.valueOf(((nLoop - 1) * 12 + 3072 + 8)))
					/ iAccu * ct;
			low = 0;
			unit = "A";
			break;
		case I1FC:
			name = GetCHName(ch);
			value = loop.getMapParms().get(
					String.valueOf(((nLoop - 1) * 12 + 3072 + 4)))
					/ iAccu * ct;
			up = loop.getMapParms().get(
					String.valueOf(((nLoop - 1) * 12 + 3072 + 8)))
					/ iAccu * ct;
			low = 0;
			unit = "A";
			break;

		case I1:
			name = GetCHName(ch);
			value = loop.getMapParms().get(
					String.valueOf(((nLoop - 1) * 12 + 3072 + 4)))
					/ iAccu * ct;
			up = loop.getMapParms().get(
					String.valueOf(((nLoop - 1) * 12 + 3072 + 8)))
					/ iAccu * ct;
			low = 0;
			unit = "A";
			break;
		case I2:
			name = GetCHName(ch);
			value = loop.getMapParms().get(
					String.valueOf(((nLoop - 1) * 12 + 3072 + 4)))
					/ iAccu * ct;
			up = loop.getMapParms().get(
					String.valueOf(((nLoop - 1) * 12 + 3072 + 8)))
					/ iAccu * ct;
			low = 0;
			unit = "A";
			break;
		case I3:
			name = GetCHName(ch);
			value = loop.getMapParms().get(
					String.valueOf(((nLoop - 1) * 12 + 3072 + 4)))
					/ iAccu * ct;
			up = loop.getMapParms().get(
					String.valueOf(((nLoop - 1) * 12 + 3072 + 8)))
					/ iAccu * ct;
			low = 0;
			unit = "A";
			break;
		// The E channels use named keys and fixed labels instead of GetCHName, and their raw
		// readings are shown unscaled in mA.
		case E1:
			name = "漏电1:";
			value = loop.getMapParms().get("ADD_UA1_INPUT");
			up = loop.getMapParms().get("ADD_UA1_UP");
			low = loop.getMapParms().get("ADD_UA1_LOW");
			unit = "mA";
			break;
		case E2:
			name = "漏电2:";
			value = loop.getMapParms().get("ADD_UB1_INPUT");
			up = loop.getMapParms().get("ADD_UB1_UP");
			low = loop.getMapParms().get("ADD_UB1_LOW");
			unit = "mA";
			break;
		case E3:
			name = "漏电3:";
			value = loop.getMapParms().get("ADD_UC1_INPUT");
			up = loop.getMapParms().get("ADD_UC1_UP");
			low = loop.getMapParms().get("ADD_UC1_LOW");
			unit = "mA";
			break;
		case T1:
			name = "温度1:";
			// Temperatures are stored in hundredths of a degree. For example, a raw 2534 is shown
			// as 25.34℃.
			value = loop.getMapParms().get("ADD_UA2_INPUT") / 100.0f;
			up = loop.getMapParms().get("ADD_UA2_UP") / 100.0f;
			low = loop.getMapParms().get("ADD_UA2_LOW") / 100.0f;
			unit = "℃";
			break;
		case T2:
			name = "温度2:";
			value = loop.getMapParms().get("ADD_UB2_INPUT") / 100.0f;
			up = loop.getMapParms().get("ADD_UB2_UP") / 100.0f;
			low = loop.getMapParms().get("ADD_UB2_LOW") / 100.0f;
			unit = "℃";
			break;
		case T3:
			name = "温度3:";
			value = loop.getMapParms().get("ADD_UC2_INPUT") / 100.0f;
			up = loop.getMapParms().get("ADD_UC2_UP") / 100.0f;
			low = loop.getMapParms().get("ADD_UC2_LOW") / 100.0f;
			unit = "℃";
			break;
		// I4 to I6 read the same loop keys and ct scaling as I1 to I3.
		case I4:
			name = GetCHName(ch);
			value = loop.getMapParms().get(
					String.valueOf(((nLoop - 1) * 12 + 3072 + 4)))
					/ iAccu * ct;
			up = loop.getMapParms().get(
					String.valueOf(((nLoop - 1) * 12 + 3072 + 8)))
					/ iAccu * ct;
			low = 0;
			unit = "A";
			break;
		case I5:
			name = GetCHName(ch);
			value = loop.getMapParms().get(
					String.valueOf(((nLoop - 1) * 12 + 3072 + 4)))
					/ iAccu * ct;
			up = loop.getMapParms().get(
					String.valueOf(((nLoop - 1) * 12 + 3072 + 8)))
					/ iAccu * ct;
			low = 0;
			unit = "A";
			break;
		case I6:
			name = GetCHName(ch);
			value = loop.getMapParms().get(
					String.valueOf(((nLoop - 1) * 12 + 3072 + 4)))
					/ iAccu * ct;
			up = loop.getMapParms().get(
					String.valueOf(((nLoop - 1) * 12 + 3072 + 8)))
					/ iAccu * ct;
			low = 0;
			unit = "A";
			break;
		}

		// The == comparisons work because unit is only ever assigned string literals, which Java
		// interns. Each branch formats the values identically, for example 220.5 becomes "220.5V".
		// If no case matches, unit stays "" and slots 1 to 3 remain null.
		if (unit == "V") {
			channelAttr[1] = Float.toString(value) + unit;
			channelAttr[2] = Float.toString(up) + unit;
			channelAttr[3] = Float.toString(low) + unit;

		} else if (unit == "A") {
			channelAttr[1] = Float.toString(value) + unit;
			channelAttr[2] = Float.toString(up) + unit;
			channelAttr[3] = Float.toString(low) + unit;

		} else if (unit == "mA") {
			channelAttr[1] = Float.toString(value) + unit;
			channelAttr[2] = Float.toString(up) + unit;
			channelAttr[3] = Float.toString(low) + unit;

		} else if (unit == "℃") {
			channelAttr[1] = Float.toString(value) + unit;
			channelAttr[2] = Float.toString(up) + unit;
			channelAttr[3] = Float.toString(low) + unit;

		}

		// The name is written last, so it is set even when no unit branch ran. It is "" for any
		// constant without a case.
		channelAttr[0] = name;

		return channelAttr;
	}
}
