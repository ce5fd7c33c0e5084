package cn.com.jalrenia.batterysaver.screen.junkclean.rx;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

/**
 * Holds the running scans so the junk screen can stop them all when it closes. After dispose a
 * new set is started by the next add.
 */
public class DisposableManager {
    private static CompositeDisposable compositeDisposable;

    public static synchronized void add(Disposable disposable) {
        if (compositeDisposable == null) {
            compositeDisposable = new CompositeDisposable();
        }
        compositeDisposable.add(disposable);
    }

    public static synchronized void dispose() {
        if (compositeDisposable != null) {
            compositeDisposable.dispose();
            compositeDisposable = null;
        }
    }
}
