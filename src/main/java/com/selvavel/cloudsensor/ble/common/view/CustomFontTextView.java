/*
 * TextView whose three constructors mirror TextView's and each pass the view, context, attributes
 * (null when built in code) and default style (0 when not given) to FontLoader.apply.
 */
package com.selvavel.cloudsensor.ble.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import unnamed.FontLoader;

public class CustomFontTextView extends TextView {

  public CustomFontTextView(final Context pContext) {
    super(pContext);
    applyCustomFont(pContext, null, 0);
  }

  public CustomFontTextView(final Context pContext, final AttributeSet pAttrs) {
    super(pContext, pAttrs);
    applyCustomFont(pContext, pAttrs, 0);
  }

  public CustomFontTextView(final Context pContext, final AttributeSet pAttrs, final int pDefStyle) {
    super(pContext, pAttrs, pDefStyle);
    applyCustomFont(pContext, pAttrs, pDefStyle);
  }

  /**
   * Called last in every constructor, after the superclass has applied the XML attributes.
   */
  private void applyCustomFont(final Context context, final AttributeSet attrs, final int defStyle) {
    FontLoader.apply(this, context, attrs, defStyle);
  }
}
