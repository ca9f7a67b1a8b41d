/*
 * Looks up a block in a fixed catalogue table and copies its columns into public fields. The
 * constructor searches by key and getSpec searches by opCode, each by a linear scan in table
 * order; BlockBean calls getSpec to fill in an empty spec. The kind and description columns hold
 * string resource ids, so whoever shows the block reads the text from resources. An unknown key
 * leaves the looked-up fields at their defaults, and deprecation is judged from the key alone,
 * whether or not the table has a row for it.
 */
package com.lanvalio.sketch.define;

import com.lanvalio.sketch.R;

/**
 * One block of the catalogue, derived from its key. Spec words are separated by single spaces; an
 * argument is a word starting with '%': %s string, %d number, %b boolean, %m.<kind> a menu field.
 * An if-else ("e") spec holds only its first line.
 */
public class BlockDefineBean {
    // key, opCode, spec, type, dependency (0 none, 1 view, 2 logic), kind string, description string
    private static final Object[][] BLOCKS = {
        {"0W00", "initializeLogic", "initializeLogic", "h", 0, R.string.bl_kind_0w00, R.string.bl_desc_0w00},
        {"1V00", "setVarInt", "set %m.varInt to %d", " ", 2, R.string.bl_kind_1v00, R.string.bl_desc_1v00},
        {"1V01", "increaseInt", "increase %m.varInt", " ", 2, R.string.bl_kind_1v01, R.string.bl_desc_1v01},
        {"1V02", "setVarString", "set %m.varStr to %s", " ", 2, R.string.bl_kind_1v02, R.string.bl_desc_1v02},
        {"1V03", "decreaseInt", "decrease %m.varInt", " ", 2, R.string.bl_kind_1v03, R.string.bl_desc_1v03},
        {"1V04", "setVarBoolean", "set %m.varBool to %b", " ", 2, R.string.bl_kind_1v04, R.string.bl_desc_1v04},
        {"1V05", "getVar", "variable", "s", 2, R.string.bl_kind_1v05, R.string.bl_desc_1v05},
        {"1V06", "toggleVarBoolean", "toggle %m.varBool", " ", 2, R.string.bl_kind_1v06, R.string.bl_desc_1v06},
        {"2L00", "addListInt", "add %d to %m.listInt", " ", 2, R.string.bl_kind_2l00, R.string.bl_desc_2l00},
        {"2L01", "getAtListInt", "get at %d of %m.listInt", "d", 2, R.string.bl_kind_2l01, R.string.bl_desc_2l01},
        {"2L02", "containListInt", "%m.listInt contains %d", "b", 2, R.string.bl_kind_2l02, R.string.bl_desc_2l02},
        {"2L03", "lengthList", "length of %m.list", "d", 2, R.string.bl_kind_2l03, R.string.bl_desc_2l03},
        {"2L04", "deleteList", "delete %d of %m.list", " ", 2, R.string.bl_kind_2l04, R.string.bl_desc_2l04},
        {"2L05", "addListStr", "add %s to %m.listStr", " ", 2, R.string.bl_kind_2l05, R.string.bl_desc_2l05},
        {"2L06", "getAtListStr", "get at %d of %m.listStr", "s", 2, R.string.bl_kind_2l06, R.string.bl_desc_2l06},
        {"2L07", "clearList", "clear %m.list", " ", 2, R.string.bl_kind_2l07, R.string.bl_desc_2l07},
        {"3C01", "repeat", "repeat %d", "c", 0, R.string.bl_kind_3c01, R.string.bl_desc_3c01},
        {"3C02", "forever", "forever", "c", 0, R.string.bl_kind_3c02, R.string.bl_desc_3c02},
        {"3C03", "break", "break", "f", 0, R.string.bl_kind_3c03, R.string.bl_desc_3c03},
        {"3C04", "if", "if %b then", "c", 0, R.string.bl_kind_3c04, R.string.bl_desc_3c04},
        {"3C05", "ifElse", "if %b then", "e", 0, R.string.bl_kind_3c05, R.string.bl_desc_3c05},
        {"4O00", "true", "true", "b", 0, R.string.bl_kind_4o00, R.string.bl_desc_4o00},
        {"4O01", "false", "false", "b", 0, R.string.bl_kind_4o01, R.string.bl_desc_4o01},
        {"4O02", "<", "%d < %d", "b", 0, R.string.bl_kind_4o02, R.string.bl_desc_4o02},
        {"4O03", "=", "%d = %d", "b", 0, R.string.bl_kind_4o03, R.string.bl_desc_4o03},
        {"4O04", ">", "%d > %d", "b", 0, R.string.bl_kind_4o04, R.string.bl_desc_4o04},
        {"4O05", "&&", "%b and %b", "b", 0, R.string.bl_kind_4o05, R.string.bl_desc_4o05},
        {"4O06", "||", "%b or %b", "b", 0, R.string.bl_kind_4o06, R.string.bl_desc_4o06},
        {"4O07", "not", "not %b", "b", 0, R.string.bl_kind_4o07, R.string.bl_desc_4o07},
        {"4O08", "+", "%d + %d", "d", 0, R.string.bl_kind_4o08, R.string.bl_desc_4o08},
        {"4O09", "-", "%d - %d", "d", 0, R.string.bl_kind_4o09, R.string.bl_desc_4o09},
        {"4O10", "*", "%d * %d", "d", 0, R.string.bl_kind_4o10, R.string.bl_desc_4o10},
        {"4O11", "/", "%d / %d", "d", 0, R.string.bl_kind_4o11, R.string.bl_desc_4o11},
        {"4O12", "%", "%d mod %d", "d", 0, R.string.bl_kind_4o12, R.string.bl_desc_4o12},
        {"4O13", "random", "pick random %d to %d", "d", 0, R.string.bl_kind_4o13, R.string.bl_desc_4o13},
        {"4O14", "stringJoin", "%s join %s", "s", 0, R.string.bl_kind_4o14, R.string.bl_desc_4o14},
        {"4O15", "stringLength", "length of %s", "d", 0, R.string.bl_kind_4o15, R.string.bl_desc_4o15},
        {"4O16", "stringSub", "%s substring %d to %d", "s", 0, R.string.bl_kind_4o16, R.string.bl_desc_4o16},
        {"4O17", "stringEquals", "%s equals %s", "b", 0, R.string.bl_kind_4o17, R.string.bl_desc_4o17},
        {"4O18", "stringIndex", "index of %s in %s", "d", 0, R.string.bl_kind_4o18, R.string.bl_desc_4o18},
        {"4O19", "toString", "toString %d", "s", 0, R.string.bl_kind_4o19, R.string.bl_desc_4o19},
        {"4O20", "toNumber", "toNumber %s", "d", 0, R.string.bl_kind_4o20, R.string.bl_desc_4o20},
        {"4O22", "stringReplace", "%s replace %s with %s", "s", 0, R.string.bl_kind_4o22, R.string.bl_desc_4o22},
        {"5F000", "setEnable", "%m.view setEnable %b", " ", 1, R.string.bl_kind_5f000, R.string.bl_desc_5f000},
        {"5F001", "getEnable", "%m.view getEnable", "b", 1, R.string.bl_kind_5f001, R.string.bl_desc_5f001},
        {"5F002", "setText", "%m.textview setText %s", " ", 1, R.string.bl_kind_5f002, R.string.bl_desc_5f002},
        {"5F003", "getText", "%m.textview getText", "s", 1, R.string.bl_kind_5f003, R.string.bl_desc_5f003},
        {"5F004", "setVisible", "%m.view setVisible %m.visible", " ", 1, R.string.bl_kind_5f004, R.string.bl_desc_5f004},
        {"5F005", "setBgColor", "%m.view setBgColor %m.color", " ", 1, R.string.bl_kind_5f005, R.string.bl_desc_5f005},
        {"5F006", "setImage", "%m.imageview setImage %m.resource", " ", 1, R.string.bl_kind_5f006, R.string.bl_desc_5f006},
        {"5F007", "doToast", "toast %s", " ", 0, R.string.bl_kind_5f007, R.string.bl_desc_5f007},
        {"5F010", "setChecked", "%m.checkbox setChecked %b", " ", 1, R.string.bl_kind_5f010, R.string.bl_desc_5f010},
        {"5F060", "getChecked", "%m.checkbox getChecked", "b", 1, R.string.bl_kind_5f060, R.string.bl_desc_5f060},
        {"5F100", "intentSetAction", "%m.intent setAction %m.intentAction", " ", 2, R.string.bl_kind_5f100, R.string.bl_desc_5f100},
        {"5F101", "intentSetData", "%m.intent setData %s", " ", 2, R.string.bl_kind_5f101, R.string.bl_desc_5f101},
        {"5F102", "intentSetScreen", "%m.intent setScreen %m.activity", " ", 2, R.string.bl_kind_5f102, R.string.bl_desc_5f102},
        {"5F103", "intentPutExtra", "%m.intent putExtra key %s value %s", " ", 2, R.string.bl_kind_5f103, R.string.bl_desc_5f103},
        {"5F104", "intentGetString", "getExtra key %s", "s", 0, R.string.bl_kind_5f104, R.string.bl_desc_5f104},
        {"5F105", "startActivity", "startActivity %m.intent", " ", 2, R.string.bl_kind_5f105, R.string.bl_desc_5f105},
        {"5F106", "finishActivity", "finishActivity", " ", 0, R.string.bl_kind_5f106, R.string.bl_desc_5f106},
        {"5F201", "fileGetData", "%m.file getData key %s", "s", 2, R.string.bl_kind_5f201, R.string.bl_desc_5f201},
        {"5F202", "fileSetData", "%m.file setData key %s value %s", " ", 2, R.string.bl_kind_5f202, R.string.bl_desc_5f202},
        {"5F203", "fileRemoveData", "%m.file removeData key %s", " ", 2, R.string.bl_kind_5f203, R.string.bl_desc_5f203},
        {"5F230", "calendarGetNow", "%m.calendar getNow", " ", 2, R.string.bl_kind_5f230, R.string.bl_desc_5f230},
        {"5F231", "calendarAdd", "%m.calendar add %m.calendarField value %d", " ", 2, R.string.bl_kind_5f231, R.string.bl_desc_5f231},
        {"5F232", "calendarSet", "%m.calendar set %m.calendarField value %d", " ", 2, R.string.bl_kind_5f232, R.string.bl_desc_5f232},
        {"5F233", "calendarFormat", "%m.calendar format %s", "s", 2, R.string.bl_kind_5f233, R.string.bl_desc_5f233},
        {"5F234", "calendarGetTime", "%m.calendar getTime", "d", 2, R.string.bl_kind_5f234, R.string.bl_desc_5f234},
        {"5F300", "vibratorAction", "%m.vibrator vibrate for %d ms", " ", 2, R.string.bl_kind_5f300, R.string.bl_desc_5f300},
        {"5F301", "vibratorCancel", "%m.vibrator cancel", " ", 2, R.string.bl_kind_5f301, R.string.bl_desc_5f301},
        {"5F400", "listSetData", "%m.listSpn setListData %m.list", " ", 1, R.string.bl_kind_5f400, R.string.bl_desc_5f400},
        {"5F401", "listRefresh", "%m.listSpn refreshData", " ", 1, R.string.bl_kind_5f401, R.string.bl_desc_5f401},
        {"5F402", "listGetCheckedPosition", "%m.listview getCheckedPosition", "d", 1, R.string.bl_kind_5f402, R.string.bl_desc_5f402},
        {"5F403", "listSetItemChecked", "%m.listview setItemChecked %d to %b", " ", 1, R.string.bl_kind_5f403, R.string.bl_desc_5f403},
        {"5F504", "spinnerSetSelection", "%m.spinner setSelection %d", " ", 1, R.string.bl_kind_5f504, R.string.bl_desc_5f504},
        {"5F505", "spinnerGetSelection", "%m.spinner getSelection", "d", 1, R.string.bl_kind_5f505, R.string.bl_desc_5f505},
        {"5F600", "mathGetDip", "getDip %d", "d", 0, R.string.bl_kind_5f600, R.string.bl_desc_5f600},
        {"5F601", "mathGetDisplayWidth", "getDisplayWidth", "d", 0, R.string.bl_kind_5f601, R.string.bl_desc_5f601},
        {"5F602", "mathGetDisplayHeight", "getDisplayHeight", "d", 0, R.string.bl_kind_5f602, R.string.bl_desc_5f602},
        {"5F603", "mathAbs", "abs %d", "d", 0, R.string.bl_kind_5f603, R.string.bl_desc_5f603},
        {"5F604", "mathRound", "round %d", "d", 0, R.string.bl_kind_5f604, R.string.bl_desc_5f604},
        {"5F605", "mathSqrt", "sqrt %d", "d", 0, R.string.bl_kind_5f605, R.string.bl_desc_5f605},
        {"4O921", "toStringWithDecimal", "toString %d with decimal", "s", 0, R.string.bl_kind_4o921, R.string.bl_desc_4o921},
        {"5F994", "addSourceDirectly", "add source directly %s", " ", 0, R.string.bl_kind_5f994, R.string.bl_desc_5f994},
        {"5F995", "setTitle", "setTitle %s", " ", 0, R.string.bl_kind_5f995, R.string.bl_desc_5f995},
        {"5F996", "setTextSize", "%m.textview setTextSize %d", " ", 1, R.string.bl_kind_5f996, R.string.bl_desc_5f996},
        {"5F997", "setTextColor", "%m.textview setTextColor %m.color", " ", 1, R.string.bl_kind_5f997, R.string.bl_desc_5f997},
        {"5F998", "vibrate", "vibrate %d ms", " ", 0, R.string.bl_kind_5f998, R.string.bl_desc_5f998},
        {"5F999", "getCurrentTime", "getCurrentTime", "d", 0, R.string.bl_kind_5f999, R.string.bl_desc_5f999}
    };

    /**
     * Kept as passed, even when the table has no row for it.
     */
    public String blockKey;
    /**
     * 0, 1 or 2 as the table comment gives; it is also 0 when the key is not found, which reads
     * the same as a block with no dependency.
     */
    public int blockDependencyType;
    /**
     * Null when the key is not in the table.
     */
    public String blockOpCode;
    /**
     * Words are separated by single spaces, so splitting on " " yields the arguments in order:
     * "set %m.varInt to %d" gives a menu field of kind varInt first and a number second. Null for
     * an unknown key.
     */
    public String blockSpec;
    /**
     * One-character code from the table's fourth column, such as " ", "s", "d", "b", "c" or "e";
     * compare it with equals. Null for an unknown key.
     */
    public String blockType;
    /**
     * String resource id from the sixth column; it stays 0 when the key is not found, and 0 is not
     * a valid resource id to look up.
     */
    public int blockKindRes;
    /**
     * String resource id from the seventh column; 0 for an unknown key, as with blockKindRes.
     */
    public int blockDescRes;
    /**
     * Set from the key's third character, so it holds even for keys missing from the table.
     */
    public boolean deprecated;

    /**
     * blockKey must not be null and needs at least three characters, or charAt(2) throws. Example:
     * "4O921" and "5F994" to "5F999" have '9' at index 2 and come out deprecated, while "4O02" and
     * "5F000" do not.
     */
    public BlockDefineBean(String blockKey) {
        this.blockKey = blockKey;
        // Deprecated blocks were renumbered into 9xx (4O21 became 4O921).
        this.deprecated = blockKey.charAt(2) == '9';
        // Keys are matched with equals and the first matching row wins; any later row with the
        // same key would never be read.
        for (Object[] row : BLOCKS) {
            if (row[0].equals(blockKey)) {
                // Columns are read by position: 0 key, 1 opCode, 2 spec, 3 type, 4 dependency, 5
                // kind, 6 description. The (Integer) casts unbox the autoboxed int literals, so a
                // row with another column order, or a value in columns 4 to 6 that is not an
                // Integer, fails here with ClassCastException.
                this.blockOpCode = (String) row[1];
                this.blockSpec = (String) row[2];
                this.blockType = (String) row[3];
                this.blockDependencyType = (Integer) row[4];
                this.blockKindRes = (Integer) row[5];
                this.blockDescRes = (Integer) row[6];
                // Stopping at the first match spares the rest of the scan.
                break;
            }
        }
    }

    /** Spec of the catalogue block with this opCode, or "" if there is none. */
    public static String getSpec(String opCode) {
        // Scans the same table by its second column. The comparison is row[1].equals(opCode), so a
        // null opCode matches nothing and returns "" rather than throwing.
        for (Object[] row : BLOCKS) {
            if (row[1].equals(opCode)) {
                // Examples: "ifElse" and "if" both return "if %b then", and "+" returns "%d + %d".
                return (String) row[2];
            }
        }
        // An empty string rather than null, so BlockBean stores "" for an unknown opCode and
        // callers can call string methods on the result without a null check.
        return "";
    }
}
