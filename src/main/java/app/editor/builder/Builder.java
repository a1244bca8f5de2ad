package app.editor.builder;

import bh.e_2;

import hg.f_2;

import kg.b_2;

import ng.d_2;

public abstract class Builder extends f_2 {

  /**
   * Lets the subclass fill a fresh builder and returns what it collected.
   */
  public final b_2 build() {
    e_2 builder = new e_2();
    // The result is read only after configure has filled the builder.
    configure(builder);
    return builder.a;
  }

  public abstract void configure(d_2 builder);

}
