package com.torteren.gangster.products;

import android.content.Context;
import android.widget.RelativeLayout;

public class Product extends RelativeLayout{
  
  public Product(Context pContext, int width, int height){
    super(pContext);
    // Width and height are layout parameter values, so MATCH_PARENT and WRAP_CONTENT also work.
    RelativeLayout.LayoutParams lpThis = new RelativeLayout.LayoutParams(width,height);
    setLayoutParams(lpThis);
  }

}
