package com.syrinex.zaghloul2;

public final class R {
  public static final class mipmap { public static final int ic=0x7f010000; }
  public static final class xml { public static final int assist=0x7f020000; public static final int assist_rec=0x7f020001; }
}
