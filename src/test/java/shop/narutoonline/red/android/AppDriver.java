package shop.narutoonline.red.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import shop.narutoonline.red.android.data.DalHttp;
import shop.narutoonline.red.android.data.DalRepository;
import shop.narutoonline.red.android.player.DalRedNativePlayer;

/**
 * Starts MainActivity the way a user opens it, against the stand-ins, and lets a test read and press what
 * the screen and its dialogs show. The main looper's clock is not moved by waiting.
 */
public final class AppDriver {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    private AppDriver(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /**
     * Launches the app and waits until the licence guard has answered, for every test begins behind it, and until
     * the launch's session check has answered, as a person waits for it: a login before that answer races it.
     */
    public static AppDriver launch() throws Exception {
        Stubs.start();
        AppDriver app = new AppDriver(Robolectric.buildActivity(MainActivity.class).setup());
        app.await("the licence guard's lockout", () -> app.find("Assinatura do Painel Inválida") != null);
        // The check runs on the app's network pool and posts its answer to the main looper.
        app.awaitNetwork("the launch's session check");
        return app;
    }

    /** Waits until the app's network pool has run every task, then runs the answers they posted to the main looper. */
    public void awaitNetwork(String what) throws ReflectiveOperationException {
        Field field = DalHttp.class.getDeclaredField("executor");
        field.setAccessible(true);
        ThreadPoolExecutor network = (ThreadPoolExecutor) field.get(repo().http());
        await(what, () -> network.getCompletedTaskCount() == network.getTaskCount());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's repository, for what the stand-ins can't bring about through the screen. */
    public DalRepository repo() {
        try {
            Field field = MainActivity.class.getDeclaredField("repo");
            field.setAccessible(true);
            return (DalRepository) field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Logs in with a user and password of the stand-ins' provider on the login screen, and waits for home. */
    public void signIn(String user, String password) {
        type("Digite seu usuário", user);
        type("Digite sua senha", password);
        click("Entrar");
        awaitText("Conectado em");
    }

    /** Signs in as joao and opens the film "Rota de Fuga" in the fullscreen player from its details. */
    public void playFilm() {
        signIn("joao", "senha123");
        click("Filmes");
        click("Rota de Fuga");
        click("Assistir");
    }

    /** The app's video player where the screen shows it (fullscreen or in the live preview), or null. */
    public DalRedNativePlayer player() {
        return player(activity.getWindow().getDecorView());
    }

    /** Runs the main looper until the shown player plays. */
    public void awaitPlaying(String what) {
        await(what + " playing", () -> player() != null && player().snapshot().playing);
    }

    /**
     * Runs the main looper until the condition holds, moving its clock 10 ms a turn so that layout passes
     * run; a wait therefore stays well under the 15 s after which the lockout closes the app.
     */
    public void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; the screen shows " + texts());
            }
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    public void awaitText(String text) {
        await("\"" + text + "\"", () -> find(text) != null);
    }

    /**
     * The first shown view, in a dialog (latest first) or the activity, whose text is the text, else whose text or
     * hint contains it.
     */
    public TextView find(String text) {
        for (boolean whole : new boolean[] {true, false}) {
            for (View root : roots()) {
                TextView view = find(root, text, whole);
                if (view != null) return view;
            }
        }
        return null;
    }

    public void click(String text) {
        awaitText(text);
        View view = find(text);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the first shown view, in a dialog (latest first) or the activity, described by the text (an icon button). */
    public void clickDescribed(String description) {
        View[] found = new View[1];
        await("a button described \"" + description + "\"", () -> {
            for (View root : roots()) {
                ArrayList<View> views = new ArrayList<>();
                root.findViewsWithText(views, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                for (View view : views) if (view.isShown()) { found[0] = view; return true; }
            }
            return false;
        });
        found[0].performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void type(String hint, String value) {
        awaitText(hint);
        ((EditText) find(hint)).setText(value);
    }

    /** The texts the screen and its open dialogs show, as a person reads them. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        for (View root : roots()) collect(root, out);
        return out;
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) roots.add(dialogs.get(i).getWindow().getDecorView());
        }
        roots.add(activity.getWindow().getDecorView());
        return roots;
    }

    /** With whole set, only a text that is all of the label counts. */
    private static TextView find(View view, String text, boolean whole) {
        if (!view.isShown()) return null;
        if (view instanceof TextView) {
            TextView label = (TextView) view;
            String shown = label.getText().toString();
            if ((whole ? shown.equals(text) : shown.contains(text))
                    || (label instanceof EditText && String.valueOf(label.getHint()).contains(text))) return label;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), text, whole);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static DalRedNativePlayer player(View view) {
        if (view instanceof DalRedNativePlayer) return view.isShown() ? (DalRedNativePlayer) view : null;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                DalRedNativePlayer found = player(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim();
            if (!text.isEmpty()) out.add(text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
