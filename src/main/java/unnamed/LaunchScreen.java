/*
 * Shows a logo splash and then carries out startup in two ticks of a repeating TaskScheduler task.
 * The step field carries state between ticks. buildLayout schedules onFinish with
 * scheduleRepeating(this, 100, 100) and sets step to 1. The first tick loads settings and accounts
 * and sets step to 2. The second tick picks the first screens from those settings, installs a
 * NavigationController as the canvas base screen, cancels the task and releases the logo image.
 */
package unnamed;

import com.netease.rpmms.RPMMSMIDlet;
import com.netease.rpmms.SettingsStore;

import javax.microedition.lcdui.Image;

public class LaunchScreen extends ImageWidget implements TaskListener {

   /**
    * Startup phase: 1 after buildLayout, 2 after settings load; onFinish does nothing for any
    * other value.
    */
   int step;

   RPMMSMIDlet midlet;

   public LaunchScreen(RPMMSMIDlet midlet) {
      this.midlet = midlet;
      buildLayout();
      BaseGameCanvas s = BaseGameCanvas.getInstance();
      s.onVisibilityChanged(false);
   }

   private void buildLayout() {
      setLayoutManager(new RowLayout(3));
      setBackground(0xB1DBFF);
      ImageWidget pnl = new ImageWidget();
      pnl.setLayoutManager(new BoxLayout(1));
      pnl.setBackground(0xB1DBFF);
      Label item1 = new Label();
      item1.setBackground(0xB1DBFF);
      item1.setTextAlign(1);
      item1.setVerticalAlign(2);
      Image logo = ResourceManager.getInstance().getImage(ResourceManager.ICON_LAUNCH_LOGO);
      item1.setIcon(logo);
      pnl.addChild(item1);
      addChild(pnl);
      TaskScheduler scheduler = TaskScheduler.getInstance();
      // A tick that arrives while step is still 0 falls to the empty default branch.
      scheduler.scheduleRepeating(this, 100, 100);
      step = 1;
   }

   // The first tick loads the settings; the second builds the navigation and opens the first screen.
   public void onFinish() {
      switch (step) {
         case 1:
            // Settings are loaded first because the account reload and contact lookup below read
            // lastLoginId and userName from them.
            SettingsStore.load();
            HtmlGraphics.initialize();
            AppController session = AppController.getInstance();
            session.reloadAccounts(SettingsStore.lastLoginId);
            MailService svc = MailService.getInstance();
            // Step 2 treats a null activeStore as having no saved account.
            SettingsStore.activeStore = svc.getContactByName(SettingsStore.userName);
            step = 2;
            break;
         case 2:
            NavigationController nav = new NavigationController(midlet);
            MainMenuHandler.withNavigator(nav);
            MailService service = MailService.getInstance();
            service.setState(1001);
            // The branches are tested in order, so firstRun wins over every other setting.
            if (SettingsStore.firstRun) {
               nav.show(new ClauseScreen(nav));
            } else if (SettingsStore.fetchVerifyCodeLast) {
               RegLoginCanvas form;
               if (SettingsStore.activeStore != null) {
                  // preserving is passed on only when an account exists; otherwise false is used.
                  form = RegLoginCanvas.forLogin(nav, SettingsStore.preserving);
               } else {
                  form = RegLoginCanvas.forLogin(nav, false);
               }

               nav.show(form);
               // show is called four times in a row, in this order.
               nav.show(new OptionsScreen(1004, nav, null, null));
               nav.show(RegLoginCanvas.forQuickLogin(nav, true));
               nav.show(RegLoginCanvas.forMobileBind(nav));
            } else if (SettingsStore.activeStore != null && SettingsStore.activeStore.isRead()) {
               if (SettingsStore.userPath != null && !SettingsStore.userPath.equals("rms:///")) {
                  try {
                     FileHandle fh = FileHandle.openFile(SettingsStore.userPath, true);
                     if (!fh.exists()) {
                        nav.show(RegLoginCanvas.forLogin(nav, SettingsStore.preserving));
                        BaseGameCanvas.getInstance().setBaseScreen(nav);
                        TaskScheduler.getInstance().cancel(this);
                        ResourceManager.getInstance().releaseImage(ResourceManager.ICON_LAUNCH_LOGO);
                        return;
                     }

                     fh.close();
                  } catch (Exception e) {
                     ;
                  }
               }

               RegLoginCanvas dlg = RegLoginCanvas.forLogin(nav, SettingsStore.preserving);
               nav.show(dlg);
               // Submits at once with code 2201 and the stored account name and address, without
               // waiting for input.
               dlg.submit(2201, false, SettingsStore.activeStore.accountName, SettingsStore.activeStore.address);
            } else if (SettingsStore.activeStore != null) {
               nav.show(RegLoginCanvas.forLogin(nav, SettingsStore.preserving));
            } else {
               nav.show(RegLoginCanvas.forLogin(nav, false));
            }

            // The navigator becomes the base screen, and the task is cancelled so that onFinish is
            // not called again.
            BaseGameCanvas canvas1 = BaseGameCanvas.getInstance();
            canvas1.setBaseScreen(nav);
            TaskScheduler scheduler = TaskScheduler.getInstance();
            scheduler.cancel(this);
            ResourceManager rm = ResourceManager.getInstance();
            rm.releaseImage(ResourceManager.ICON_LAUNCH_LOGO);
            break;
         default:
      }
   }
}
