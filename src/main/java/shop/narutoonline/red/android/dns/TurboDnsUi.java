/*
 * Runs the Turbo DNS VPN service from an Activity. The public calls activate, choose, info and off
 * open styled AlertDialogs that lead the user through a disclosure, a two-item mode list and
 * Android's VpnService consent screen before TurboDnsVpnService.start runs. Each step rechecks the
 * Guard with the caller's document number, the destroyed flag and activity.isFinishing, so a stale
 * callback does nothing. A request in flight (pendingMode not 0) blocks new ones until
 * onActivityResult answers, onHostResume expires it, or reset runs. The host must forward
 * onActivityResult and onHostResume and call destroy.
 */
package shop.narutoonline.red.android.dns;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Activity-owned Turbo DNS coordinator: shows the disclosure and mode dialogs
 * and asks Android for VpnService consent before starting the service.
 */
public final class TurboDnsUi {
    /**
     * The host decides whether a document number is still current; every step returns early when
     * it answers false.
     */
    public interface Guard { boolean current(int document); }
    /**
     * Receives either a service State enum name with its mode and message, or the literal "ERROR"
     * with mode 0.
     */
    public interface Listener { void changed(String state, int mode, String message); }
    /**
     * Request code given to startActivityForResult for the consent intent; onActivityResult
     * handles only results carrying it.
     */
    private static final int REQUEST = 4303;
    private final Activity activity;
    private final Guard guard;
    private final Listener listener;
    /**
     * Dialog currently shown by this class, or null; info and choose refuse to open while it is
     * set, and button handlers plus the dismiss listener clear it.
     */
    private AlertDialog dialog;
    /**
     * pendingMode is 0 when nothing is in flight, otherwise 1 or 2 awaiting consent;
     * pendingDocument keeps the document so startPending can recheck the guard later.
     */
    private int pendingMode, pendingDocument;
    /**
     * elapsedRealtime of the last request, compared in onHostResume to expire a request left
     * unanswered.
     */
    private long pendingRequestedAtMs;
    /**
     * Set once by destroy; afterwards entry points return early and service events are no longer
     * forwarded.
     */
    private boolean destroyed;
    private static final String PREF = "dalred_dns";
    /**
     * Stored true in private preferences once the user agrees; activate skips the disclosure only
     * when this is set and consent is already granted.
     */
    private static final String KEY_DISCLOSURE = "vpn_disclosure_accepted_v1";
    private static final String DISCLOSURE_TITLE = "Declaração de Uso do VpnService (Turbo DNS)";
    private static final String DISCLOSURE_MESSAGE = "1. Finalidade (Turbo V1 e Turbo V2):\n"
        + "O Turbo DNS corrige bloqueios e falhas de DNS da operadora e otimiza a rota da conexão usando resolução DNS criptografada (HTTPS/DoH): Turbo V1 (1.1.1.1 Cloudflare) e Turbo V2 (8.8.8.8 Google). Utiliza o android.net.VpnService exclusivamente para configurar o resolvedor DNS local no aparelho.\n\n"
        + "2. Tráfego e Privacidade:\n"
        + "Apenas consultas DNS destinadas a 1.1.1.1/1.0.0.1 ou 8.8.8.8/8.8.4.4 passam pela interface local. Vídeos, transmissões (streams) e demais dados da rede NÃO passam por servidores VPN remotos. Nenhum dado pessoal, credencial ou histórico de consultas DNS é coletado, armazenado ou compartilhado.\n\n"
        + "3. Duração (Somente com o App Aberto):\n"
        + "O Turbo DNS permanece ativo apenas enquanto este aplicativo estiver aberto em uso e é encerrado automaticamente assim que o app é fechado (ou a qualquer momento pelo botão Desligar ou pela notificação do sistema Android).";
    /**
     * Added to the service in the constructor and removed in destroy, so service state changes
     * reach the host as enum names.
     */
    private final TurboDnsVpnService.Listener statusListener = new TurboDnsVpnService.Listener() {
        @Override public void onTurboStateChanged(TurboDnsVpnService.State state, int mode, String message) {
            if (!destroyed) listener.changed(state.name(), mode, message);
        }
    };
    /**
     * Registers with the service immediately, so every instance needs a matching destroy to
     * unregister.
     */
    public TurboDnsUi(Activity activity, Guard guard, Listener listener) {this.activity = activity; this.guard = guard; this.listener = listener; TurboDnsVpnService.addListener(statusListener);}
    /**
     * Pushes the service's current state, mode and text to the host; used after each path that
     * ends without starting the service so the host UI resyncs.
     */
    public void status(){if(!destroyed) listener.changed(TurboDnsVpnService.getState().name(),TurboDnsVpnService.getMode(),TurboDnsVpnService.getStatusText());}
    /**
     * Pending state is cleared first, so a consent result arriving after this finds pendingMode 0
     * and startPending only reports status.
     */
    public void off(){pendingMode=0;closeDialog();TurboDnsVpnService.stop(activity);status();}
    public void activate(int document,int mode){
        // Only modes 1 and 2 pass, and a call is ignored while another request is pending.
        if(destroyed||!guard.current(document)||mode!=1&&mode!=2||pendingMode!=0||activity.isFinishing())return;
        closeDialog();
        // A non-null consent intent means permission is missing, so the disclosure is shown again
        // even if it was accepted before, for example after consent was revoked.
        boolean consentNeeded=TurboDnsVpnService.prepareConsent(activity) != null;
        if(!disclosureAccepted()||consentNeeded)showProminentDisclosure(document,mode); else request(document,mode);
    }

    private boolean disclosureAccepted(){return activity.getApplicationContext().getSharedPreferences(PREF,Activity.MODE_PRIVATE).getBoolean(KEY_DISCLOSURE,false);}
    private void markDisclosureAccepted(){activity.getApplicationContext().getSharedPreferences(PREF,Activity.MODE_PRIVATE).edit().putBoolean(KEY_DISCLOSURE,true).apply();}
    /**
     * Converts dp to whole pixels using display density; at density 2.0, dp(16) gives 32.
     */
    private int dp(int v){return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,v,activity.getResources().getDisplayMetrics()));}
    
    private View createRedTitleView(String title) {
        TextView titleTv = new TextView(activity);
        titleTv.setText(title);
        titleTv.setTextColor(0xFFFF4D67);
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleTv.setTypeface(Typeface.DEFAULT_BOLD);
        int pad = dp(20);
        titleTv.setPadding(pad, dp(16), pad, dp(10));
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xFF2B0812, 0xFF3D0C1A});
        // Radii come as x,y pairs for top-left, top-right, bottom-right, bottom-left, so only the
        // top corners are rounded.
        bg.setCornerRadii(new float[]{dp(16), dp(16), dp(16), dp(16), 0, 0, 0, 0});
        titleTv.setBackground(bg);
        return titleTv;
    }

    private StateListDrawable createButtonBackground(boolean isPos) {
        StateListDrawable states = new StateListDrawable();
        GradientDrawable focusedBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, isPos ? new int[]{0xFFEF4444, 0xFFFF304F} : new int[]{0xFF991B1B, 0xFFE11D48});
        focusedBg.setCornerRadius(dp(10));
        focusedBg.setStroke(dp(2), 0xFFFDA4AF);
        // Focused and pressed share one drawable; the empty state set is added last because
        // StateListDrawable uses the first matching entry.
        states.addState(new int[]{android.R.attr.state_focused}, focusedBg);
        states.addState(new int[]{android.R.attr.state_pressed}, focusedBg);
        GradientDrawable normalBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, isPos ? new int[]{0xFFDC2626, 0xFFFF304F} : new int[]{0xFF380B15, 0xFF4C0D1B});
        normalBg.setCornerRadius(dp(10));
        normalBg.setStroke(dp(1), isPos ? 0xFFFB7185 : 0xB3EF4444);
        states.addState(new int[]{}, normalBg);
        return states;
    }

    /**
     * Called after show(), when the window, message view and buttons exist; each lookup is
     * null-checked, so a missing part is left unstyled.
     */
    private void styleRedDialog(AlertDialog d) {
        if (d == null) return;
        Window w = d.getWindow();
        if (w != null) {
            GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xFF1A070C, 0xFF2E0A13});
            bg.setCornerRadius(dp(16));
            bg.setStroke(dp(2), 0xFFE11D48);
            w.setBackgroundDrawable(bg);
        }
        TextView msg = d.findViewById(android.R.id.message);
        if (msg != null) {
            msg.setTextColor(0xFFFFF1F2);
            msg.setLinkTextColor(0xFFFB7185);
        }
        ListView lv = d.getListView();
        if (lv != null) {
            GradientDrawable sel = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xFF991B1B, 0xFFE11D48});
            sel.setCornerRadius(dp(10));
            sel.setStroke(dp(2), 0xFFFDA4AF);
            lv.setSelector(sel);
            lv.setDividerHeight(dp(6));
            int pad = dp(12);
            lv.setPadding(pad, dp(8), pad, dp(8));
        }
        // Neutral and negative buttons get the same non-positive style.
        int[] types = new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE};
        for (int type : types) {
            Button b = d.getButton(type);
            if (b != null) {
                boolean isPos = (type == AlertDialog.BUTTON_POSITIVE);
                b.setTextColor(isPos ? 0xFFFFFFFF : 0xFFFFF1F2);
                b.setTypeface(Typeface.DEFAULT_BOLD);
                b.setAllCaps(false);
                b.setBackground(createButtonBackground(isPos));
                int hPad = dp(14);
                int vPad = dp(8);
                b.setPadding(hPad, vPad, hPad, vPad);
            }
        }
    }

    private void showProminentDisclosure(int document,int mode){
        if(destroyed||!guard.current(document)||activity.isFinishing())return;
        String which=mode==1?"Turbo V1 (DNS 1.1.1.1 Cloudflare)":"Turbo V2 (DNS 8.8.8.8 Google)";
        dialog=new AlertDialog.Builder(activity)
            .setTitle(DISCLOSURE_TITLE)
            .setCustomTitle(createRedTitleView(DISCLOSURE_TITLE))
            .setMessage("Você selecionou ativar "+which+".\n\n" + DISCLOSURE_MESSAGE)
            .setPositiveButton("Concordar e Continuar",new DialogInterface.OnClickListener(){
                @Override public void onClick(DialogInterface d,int which){
                    // The field is cleared before acting because the dialog dismisses itself after
                    // the click.
                    dialog=null;
                    if(destroyed||!guard.current(document)||activity.isFinishing())return;
                    // Acceptance is saved only when the user agrees and the guard still holds.
                    markDisclosureAccepted();
                    request(document,mode);
                }
            })
            .setNegativeButton("Cancelar",new DialogInterface.OnClickListener(){
                @Override public void onClick(DialogInterface d,int which){
                    dialog=null;
                    // Cancel also resyncs the host through status.
                    pendingMode=0;status();
                }
            })
            .create();
        dialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
            @Override public void onDismiss(android.content.DialogInterface dlg) {
                // Clears the field only if it still points to this dialog, so a newer dialog
                // opened from a button handler (choose opening resolvers) survives the old one's
                // later dismiss.
                if(dialog==dlg) dialog=null;
            }
        });
        dialog.show();
        styleRedDialog(dialog);
    }

    public void info(int document){
        // Also refuses while a request is pending, so the info dialog cannot race a consent
        // screen.
        if(destroyed||!guard.current(document)||dialog!=null||pendingMode!=0||activity.isFinishing())return;
        String msg="Estado atual: "+TurboDnsVpnService.getStatusText()+"\n\n" + DISCLOSURE_MESSAGE;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
            .setTitle(DISCLOSURE_TITLE)
            .setCustomTitle(createRedTitleView(DISCLOSURE_TITLE))
            .setMessage(msg)
            .setNegativeButton("Fechar", null);
            
        // State is read once while building, so the buttons reflect the service at the moment the
        // dialog opens.
        if(TurboDnsVpnService.getState() == TurboDnsVpnService.State.ACTIVE) {
            builder.setNeutralButton("Desligar Turbo DNS",new DialogInterface.OnClickListener(){
                @Override public void onClick(DialogInterface d,int which){
                    dialog=null;
                    // Checks only the guard before stopping; off itself clears pending state and
                    // any dialog.
                    if(!guard.current(document))return;
                    off();
                }
            });
        } else {
            builder.setPositiveButton("Escolher DNS",new DialogInterface.OnClickListener(){
                @Override public void onClick(DialogInterface d,int which){
                    dialog=null;
                    // resolvers rechecks destroyed, guard and finishing itself.
                    resolvers(document);
                }
            });
        }
        dialog = builder.create();
        dialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
            @Override public void onDismiss(android.content.DialogInterface dlg) {
                if(dialog==dlg) dialog=null;
            }
        });
        dialog.show();
        styleRedDialog(dialog);
    }

    /**
     * Always shows the disclosure text whatever was accepted before; agreeing leads to the mode
     * list.
     */
    public void choose(int document){
        if(destroyed||!guard.current(document)||dialog!=null||pendingMode!=0||activity.isFinishing())return;
        dialog=new AlertDialog.Builder(activity).setTitle("Turbo DNS (1.1.1.1 / 8.8.8.8)")
            .setCustomTitle(createRedTitleView("Turbo DNS (1.1.1.1 / 8.8.8.8)"))
            .setMessage(DISCLOSURE_MESSAGE)
            .setPositiveButton("Concordar e Continuar",new DialogInterface.OnClickListener(){
                @Override public void onClick(DialogInterface d,int which){
                    dialog=null;
                    if(destroyed||!guard.current(document)||activity.isFinishing())return;
                    markDisclosureAccepted();
                    resolvers(document);
                }
            })
            .setNeutralButton("Desligar",new DialogInterface.OnClickListener(){
                // Stops the service only if the document is still current.
                @Override public void onClick(DialogInterface d,int which){dialog=null;if(guard.current(document))off();}
            })
            .setNegativeButton("Cancelar",null)
            .create();
        dialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
            @Override public void onDismiss(android.content.DialogInterface dlg) {
                if(dialog==dlg) dialog=null;
            }
        });
        dialog.show();
        styleRedDialog(dialog);
    }

    private void resolvers(int document){
        if(destroyed||!guard.current(document)||activity.isFinishing())return;
        final String[] items={
            "Turbo V1 · DNS 1.1.1.1 (Corrige bloqueios + rota rápida Cloudflare)",
            "Turbo V2 · DNS 8.8.8.8 (Corrige bloqueios + rota estável Google)"
        };
        // 0 when the service is not active, so no row is marked then.
        final int currentMode = TurboDnsVpnService.getState() == TurboDnsVpnService.State.ACTIVE ? TurboDnsVpnService.getMode() : 0;
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,android.R.layout.simple_list_item_1,items){
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView tv = v.findViewById(android.R.id.text1);
                // Row position 0 is mode 1; with mode 2 active, the second row gets the check mark
                // and the bright background.
                boolean isSelected = (position + 1 == currentMode);
                if(tv != null) {
                    tv.setText((isSelected ? "✓ " : "⚡ ") + items[position]);
                    tv.setTextColor(isSelected ? 0xFFFFFFFF : 0xFFFFF1F2);
                    tv.setTypeface(Typeface.DEFAULT_BOLD);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.5f);
                }
                // The background is rebuilt on each call because rows may be recycled from the
                // other position.
                GradientDrawable itemBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                        isSelected ? new int[]{0xFFDC2626, 0xFFFF304F} : new int[]{0xFF380B15, 0xFF4C0D1B});
                itemBg.setCornerRadius(dp(10));
                itemBg.setStroke(dp(1), isSelected ? 0xFFFDA4AF : 0x99EF4444);
                v.setBackground(itemBg);
                int hPad = dp(14);
                int vPad = dp(12);
                v.setPadding(hPad, vPad, hPad, vPad);
                return v;
            }
        };
        dialog=new AlertDialog.Builder(activity).setTitle("Escolha o modo Turbo DNS")
            .setCustomTitle(createRedTitleView("Escolha o modo Turbo DNS"))
            .setAdapter(adapter,new DialogInterface.OnClickListener(){
                // Maps row to mode with position+1 and calls request directly, skipping the
                // disclosure; request still checks consent.
                @Override public void onClick(DialogInterface d,int position){dialog=null;request(document,position+1);}
            })
            .setNegativeButton("Cancelar",null)
            .create();
        dialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
            @Override public void onDismiss(android.content.DialogInterface dlg) {
                if(dialog==dlg) dialog=null;
            }
        });
        dialog.show();
        styleRedDialog(dialog);
    }

    private void request(int document,int mode){
        if(destroyed||!guard.current(document)||mode<1||mode>2||activity.isFinishing())return;
        // Mode and document are recorded before asking, so onActivityResult and startPending can
        // finish the request; the timestamp feeds onHostResume.
        pendingMode=mode;pendingDocument=document;pendingRequestedAtMs=SystemClock.elapsedRealtime();
        try{
            Intent i=TurboDnsVpnService.prepareConsent(activity);
            // A null intent means consent was already granted.
            if(i==null)startPending(); else activity.startActivityForResult(i,REQUEST);
        }catch(RuntimeException error){pendingMode=0;listener.changed("ERROR",0,"Não foi possível solicitar a permissão do Android.");}
    }
    /**
     * Returns true when the request code matches so the host treats the result as consumed; any
     * non-OK result drops the pending request and resyncs.
     */
    public boolean onActivityResult(int request,int result){if(request!=REQUEST)return false;if(result==Activity.RESULT_OK)startPending(); else {pendingMode=0;status();}return true;}
    private void startPending(){
        // Copies then clears pendingMode first, so a second result or a resume cannot start the
        // service twice.
        int mode=pendingMode,document=pendingDocument;pendingMode=0;
        // Consent is checked again; if it is still missing or the document changed, the host is
        // only resynced.
        if(destroyed||mode<1||mode>2||!guard.current(document)||TurboDnsVpnService.prepareConsent(activity) != null){status();return;}
        if(!TurboDnsVpnService.start(activity,mode))listener.changed("ERROR",0,"Não foi possível ativar o Turbo DNS.");else status();
    }
    /**
     * Clears the field before dismissing, so the dismiss listener sees a mismatch and leaves it
     * alone.
     */
    private void closeDialog(){AlertDialog current=dialog;dialog=null;if(current!=null)current.dismiss();}
    /**
     * A request still pending more than 1500 ms after it was made is dropped on resume; requested
     * at 10000 and resumed at 11600 it is dropped, resumed at 11000 it is kept.
     */
    public void onHostResume(){if(!destroyed&&pendingMode!=0&&SystemClock.elapsedRealtime()-pendingRequestedAtMs>1500L){pendingMode=0;status();}}
    public void reset(){pendingMode=0;closeDialog();}
    /**
     * Runs only once; stops the service unless the activity is being recreated for a configuration
     * change, so rotation keeps it running.
     */
    public void destroy(){if(destroyed)return;reset();destroyed=true;TurboDnsVpnService.removeListener(statusListener);if(!activity.isChangingConfigurations())TurboDnsVpnService.stop(activity);}
}
