/*
 * Holds a fixed set of values read from a builder. Nested class a collects them by copying every
 * getter of a q passed to its constructor, except d(); that value comes only from a(boolean).
 * Calling j() first hands the builder to the y stored in its field a and then builds an m. The m
 * keeps its own copy of the bundle, so later changes to the builder's bundle do not reach it. Each
 * getter of m returns the value of the same-named builder getter at build time.
 */
package com.firebase.jobdispatcher;

import android.os.Bundle;

public final class m implements q {
  private final String a_4;
  
  private final Bundle i;
  
  private final String b;
  
  private final s c;
  
  private final v d;
  
  private final int e;
  
  private final boolean f;
  
  private final int[] g;
  
  private final boolean h;
  
  private m(a builder) {
    this.a_4 = builder.b;
    // the extras are copied so later changes to the builder's bundle don't leak in
    this.i = builder.c == null ? null : new Bundle(builder.c);
    this.b = builder.d;
    this.c = builder.e;
    this.d = builder.h;
    this.e = builder.f;
    this.f = builder.j;
    // A null array is replaced by an empty one, so a() never returns null. A non-null array is
    // kept by reference and is not copied, unlike the bundle.
    this.g = builder.g != null ? builder.g : new int[0];
    this.h = builder.i;
  }
  
  @Override
  public int[] a() {
    return this.g;
  }
  
  @Override
  public Bundle b() {
    return this.i;
  }
  
  @Override
  public v c() {
    return this.d;
  }
  
  @Override
  public boolean d() {
    return this.h;
  }
  
  @Override
  public String e() {
    return this.b;
  }
  
  @Override
  public s f() {
    return this.c;
  }
  
  @Override
  public int g() {
    return this.e;
  }
  
  @Override
  public boolean h() {
    return this.f;
  }
  
  @Override
  public String i() {
    return this.a_4;
  }
  
  /**
   * The constructor overwrites the initial values of fields e, f, h and j from parameters. Only i
   * keeps its initial value of false until a(boolean) is called.
   */
  public static final class a implements q {
    private s e = w.a;
    
    private int f = 1;
    
    private v h = v.a;
    
    private boolean i = false;
    
    private boolean j = false;
    
    private final y a;
    
    private String d;
    
    private String b;
    
    private int[] g;
    
    private Bundle c;
    
    a(y validator, q parameters) {
      this.a = validator;
      this.d = parameters.e();
      this.b = parameters.i();
      this.e = parameters.f();
      this.j = parameters.h();
      this.f = parameters.g();
      this.g = parameters.a();
      this.c = parameters.b();
      this.h = parameters.c();
    }
    
    /**
     * Returns this builder so that calls can be chained before j().
     */
    public a a(boolean value) {
      this.i = value;
      return this;
    }
    
    @Override
    public int[] a() {
      int[] current = this.g;
      int[] result = current;
      // A new empty array is created on each call while g is null, so two calls do not return the
      // same instance.
      if (current == null)
        result = new int[0]; 
      return result;
    }
    
    @Override
    public Bundle b() {
      return this.c;
    }
    
    @Override
    public v c() {
      return this.h;
    }
    
    @Override
    public boolean d() {
      return this.i;
    }
    
    @Override
    public String e() {
      return this.d;
    }
    
    @Override
    public s f() {
      return this.e;
    }
    
    @Override
    public int g() {
      return this.f;
    }
    
    @Override
    public boolean h() {
      return this.j;
    }
    
    @Override
    public String i() {
      return this.b;
    }
    
    public m j() {
      // This call runs before construction, so if it throws, no m is created.
      this.a.b(this);
      return new m(this);
    }
  }
}
