package cn.com.jalrenia.batterysaver.screen.junkclean.rx;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.observers.DisposableObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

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

    /**
     * Runs scan on the io scheduler, held here, and onFinish on the main thread once it
     * completes; an error ends it without onFinish.
     */
    static void scan(ObservableOnSubscribe<Boolean> scan, final Runnable onFinish) {
        add(Observable.create(scan).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<Boolean>() {
                    @Override
                    public void onNext(@NonNull Boolean ok) {
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                        onFinish.run();
                    }
                }));
    }
}
