package app.editor.builder;

import io.reactivex.internal.util.ConnectConsumer;

import io.reactivex.Flowable;

import io.reactivex.disposables.Disposable;

import io.reactivex.functions.Consumer;

public abstract class Builder extends Flowable {

  /**
   * Lets the subclass fill a fresh builder and returns what it collected.
   */
  public final Disposable build() {
    ConnectConsumer builder = new ConnectConsumer();
    // The result is read only after configure has filled the builder.
    configure(builder);
    return builder.disposable;
  }

  public abstract void configure(Consumer builder);

}
