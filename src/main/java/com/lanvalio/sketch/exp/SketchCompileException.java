/*
 * Checked exception holding just a message, passed unchanged to Exception's constructor.
 */
package com.lanvalio.sketch.exp;

public class SketchCompileException extends Exception {
   public SketchCompileException(String why) {
      super(why);
   }
}
