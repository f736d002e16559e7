/*
 * Follows the car's UX restrictions on an Android Automotive device to decide whether playback
 * must be blocked, and reports each change to a Listener. The outer class holds the blocked and
 * closed flags. Session owns the Car connection and the restrictions manager, and it feeds every
 * result back through update(). Call start() first, refresh() to query again, and close() to stop;
 * nothing is reported after close(). Errors, lost connections and missing services all count as
 * blocked.
 */
package shop.narutoonline.red.android;

import android.car.Car;
import android.car.drivingstate.CarUxRestrictions;
import android.car.drivingstate.CarUxRestrictionsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

public final class AaosPlaybackGuard {
    public interface Listener {
        void onPlaybackBlocked(boolean blocked);
    }

    private final Context context;
    private final Listener listener;
    private final boolean automotive;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Session session;
    private boolean blocked;
    /**
     * Package-private so Session callbacks can check it; once set it is never cleared.
     */
    boolean closed;

    public AaosPlaybackGuard(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
        this.automotive = context.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE);
        // Automotive devices start out blocked until the restrictions show otherwise; other
        // devices are never blocked.
        this.blocked = automotive;
    }

    public boolean isAutomotive() {
        return automotive;
    }

    public boolean isPlaybackBlocked() {
        return automotive && (closed || blocked);
    }

    public void start() {
        if (closed || !automotive || session != null) {
            return;
        }
        // Notifies directly because blocked already holds true from the constructor, and
        // update(true) would skip an unchanged state.
        listener.onPlaybackBlocked(true);
        try {
            session = new Session(this);
            session.start();
        } catch (RuntimeException | LinkageError unavailable) {
            // Failures such as the car library being absent at run time leave playback blocked.
            update(true);
        }
    }

    public void refresh() {
        if (closed || !automotive) {
            return;
        }
        if (session == null) {
            start();
        } else {
            session.refresh();
        }
    }

    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (session != null) {
            session.close();
        }
        session = null;
    }

    /**
     * Reports only real changes, so two update(true) calls in a row notify once.
     */
    final void update(boolean nextState) {
        if (closed || blocked == nextState) {
            return;
        }
        blocked = nextState;
        listener.onPlaybackBlocked(nextState);
    }

    static final class Session {
        final AaosPlaybackGuard owner;
        Car car;
        CarUxRestrictionsManager manager;
        /**
         * Generation counter raised by each attach and detach, so listeners from an earlier
         * registration detect the mismatch and go silent.
         */
        int registration;

        Session(AaosPlaybackGuard owner) {
            this.owner = owner;
        }

        void start() {
            // API 30 and later use the lifecycle-listener overload. Older levels use a
            // ServiceConnection plus an explicit connect().
            if (Build.VERSION.SDK_INT >= 30) {
                car = Api30.connect(this);
            } else {
                car = Car.createCar(owner.context, new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        attach(car);
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        detach();
                        // Losing the service drops the manager and forces the blocked state.
                        owner.update(true);
                    }
                }, owner.main);
                if (car != null) {
                    car.connect();
                }
            }
            // Both branches can leave car null; an unreachable service counts as blocked.
            if (car == null) {
                owner.update(true);
            }
        }

        private static final class Api30 {
            private Api30() {
            }

            static Car connect(Session session) {
                // A wait timeout of 0 asks createCar not to block, so readiness arrives later
                // through the lifecycle listener on the main handler.
                return Car.createCar(session.owner.context, session.owner.main, 0L,
                        new Car.CarServiceLifecycleListener() {
                            @Override
                            public void onLifecycleChanged(Car service, boolean ready) {
                                if (ready) {
                                    session.attach(service);
                                } else {
                                    session.detach();
                                    session.owner.update(true);
                                }
                            }
                        });
            }
        }

        void attach(Car nextCar) {
            if (owner.closed) {
                return;
            }
            // Clears any earlier manager and listener first, so a repeated ready callback never
            // leaves two listeners registered.
            detach();
            car = nextCar;
            try {
                if (car == null || !car.isConnected()) {
                    owner.update(true);
                } else {
                    Object value = car.getCarManager(Car.CAR_UX_RESTRICTION_SERVICE);
                    if (!(value instanceof CarUxRestrictionsManager)) {
                        owner.update(true);
                    } else {
                        manager = (CarUxRestrictionsManager) value;
                        final CarUxRestrictionsManager boundManager = manager;
                        // Example: if registration was 2, this listener binds 3; a later detach
                        // raises it to 4, and the listener then returns early.
                        final int boundRegistration = ++registration;
                        manager.registerListener(new CarUxRestrictionsManager.OnUxRestrictionsChangedListener() {
                            @Override
                            public void onUxRestrictionsChanged(CarUxRestrictions restrictions) {
                                if (owner.closed || registration != boundRegistration
                                        || manager != boundManager) {
                                    return;
                                }
                                // A null restrictions object is treated the same as one requiring
                                // distraction optimization, which means blocked.
                                owner.update(restrictions == null || restrictions.isRequiresDistractionOptimization());
                            }
                        });
                        // Reads the current state at once instead of waiting for the first change
                        // callback.
                        refresh();
                    }
                }
            } catch (RuntimeException | LinkageError unavailable) {
                detach();
                owner.update(true);
            }
        }

        void refresh() {
            try {
                if (manager == null) {
                    owner.update(true);
                } else {
                    CarUxRestrictions restrictions = manager.getCurrentCarUxRestrictions();
                    owner.update(restrictions == null || restrictions.isRequiresDistractionOptimization());
                }
            } catch (RuntimeException | LinkageError unavailable) {
                owner.update(true);
            }
        }

        void detach() {
            // Raised even when there is no manager, so any listener callback still in flight is
            // ignored.
            registration++;
            if (manager != null) {
                try {
                    manager.unregisterListener();
                } catch (RuntimeException | LinkageError unavailable) {
                    // Ignored: the manager reference is dropped below either way.
                }
                manager = null;
            }
        }

        /**
         * Unregisters the listener before disconnecting the car; errors from the disconnect are
         * swallowed.
         */
        void close() {
            detach();
            if (car != null) {
                try {
                    car.disconnect();
                } catch (RuntimeException | LinkageError ignored) {
                }
                car = null;
            }
        }
    }
}
