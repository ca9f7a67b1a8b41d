/*
 * One placed block of a program: its id, spec, type, opCode, three int link fields and its
 * argument values.
 */
package com.lanvalio.sketch.define;

import java.util.ArrayList;

public class BlockBean {
    public String id;
    public String spec;
    public String type;
    public String opCode;
    /**
     * Each of the three link fields starts at -1 until a link is set.
     */
    public int nextBlock = -1;
    public int subStack1 = -1;
    public int subStack2 = -1;
    public ArrayList<String> parameters = new ArrayList<>();

    /**
     * spec must not be null. For example, spec "" with opCode "repeat" stores "repeat %d", and an
     * opCode the catalogue lacks stores "".
     */
    public BlockBean(String id, String spec, String type, String opCode) {
        this.id = id;
        // An empty spec means the catalogue block with this opCode.
        this.spec = spec.isEmpty() ? BlockDefineBean.getSpec(opCode) : spec;
        this.type = type;
        this.opCode = opCode;
    }
}
