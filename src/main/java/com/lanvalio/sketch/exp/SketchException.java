/*
 * Checked exception with a single message argument and no extra fields.
 */
package com.lanvalio.sketch.exp;

public class SketchException extends Exception {
   public SketchException(String why) {
      super(why);
   }
}
