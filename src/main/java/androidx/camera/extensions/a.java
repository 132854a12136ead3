/*
 * Singleton Resolver, held in a.a, that hands each completer it is given to
 * ExtensionsManager._lambda$deinit$1 and returns null as the future's tag.
 */
package androidx.camera.extensions;

import androidx.concurrent.futures.CallbackToFutureAdapter;

public final class a implements CallbackToFutureAdapter.Resolver {
  public static final a a = new a();

  private a() {}

  @Override
  public final Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
    ExtensionsManager._lambda$deinit$1(completer);
    return null;
  }
}
