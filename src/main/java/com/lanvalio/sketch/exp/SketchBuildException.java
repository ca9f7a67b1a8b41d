/*
 * Checked exception that carries only a message string and adds no other state.
 */
package com.lanvalio.sketch.exp;

public class SketchBuildException extends Exception {
   public SketchBuildException(String why) {
      super(why);
   }
}
