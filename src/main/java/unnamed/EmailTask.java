/*
 * Runs one request against the mail gateway as a stepwise task. A static factory fixes the task
 * kind, which is the mode value that execute and handleObjectEvent switch on, together with its
 * inputs, and the state byte counts steps. Each execute call either runs the shared connect and
 * login steps in dispatchState (states 0 to 2) or, from state 3, the mode's own step. Replies
 * return through handleObjectEvent and codes through handleStringEvent, and advanceState or
 * setState re-adds the task to its manager for the next step. Download modes share
 * downloadAndSave, which saves received bytes as a preview file and records its status in
 * MailService.
 */
package unnamed;

import com.netease.rpmms.SettingsStore;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * From the handlers, a result of 1 keeps the task alive for another step. Any other value makes
 * dispatchString and dispatchObject release its channel and remove it from the MailService queue.
 */
public class EmailTask extends Task
{
  /**
   * Step counter. Values 0 to 2 are the shared connect steps in dispatchState and 3 and up are
   * mode-specific. createErrorTask starts at 3, so its config step runs on the first execute.
   */
  byte state;
  /**
   * Request built by the factory and written unchanged by execute for modes 8, 9, 16 to 19, 21, 32
   * and 33.
   */
  HttpRequest operation;
  /**
   * Value passed to buildChangePassword; it is stored into the active settings store under field 1
   * once the server answers 200.
   */
  String token;
  /**
   * Name that keys the attachment cache; mode 36 overwrites it with the name parsed from its first
   * reply.
   */
  String resourceName;
  /**
   * Passed on as the attachment record index in downloadAndSave, and also sent in the mode 8 and
   * 33 requests.
   */
  int flags;
  /**
   * Together with the name, looks up the cached attachment entry.
   */
  long size;
  /**
   * Selects whether replies are read from the url or the uri attribute.
   */
  boolean secure;
  /**
   * Fresh id per request, checked against the reply by isSessionMismatch so a reply for another
   * request is rejected.
   */
  String nonce;
  /**
   * Extra value handed back with mode 36 results and failures, codes 5310 and 5311.
   */
  String fallbackMessage;
  /**
   * When false, mode 36 skips its first request and goes straight to the url request of state 4.
   */
  boolean resumable;
  MailItem account;
  String username;
  String password;
  /**
   * Field changes for mode 17, used both to build the request and to update the local account on
   * reply.
   */
  IntMap accountUpdate;
  /**
   * For mode 34 this and errorMessage are not reported; applyConfig stores this as the network
   * setting and passes both to configure.
   */
  int errorCode;
  String errorMessage;

  protected EmailTask(TaskRunner paramTaskFactory, byte paramByte)
  {
    super(paramTaskFactory, paramByte);
  }

  /**
   * Builds a mode 34 task already at state 3, so execute skips the connect steps and runs
   * applyConfig at once with these two values.
   */
  public static EmailTask createErrorTask(int paramInt, String paramString)
  {
    EmailTask localEmailTask = new EmailTask(TaskRunner.getInstance(), (byte)34);
    localEmailTask.errorCode = paramInt;
    localEmailTask.errorMessage = paramString;
    localEmailTask.state = 3;
    return localEmailTask;
  }

  /**
   * Mode 1 only connects and logs in with these credentials; handleLoginReply ends it with 0 after
   * applyAccountResult instead of advancing.
   */
  public static EmailTask createAuthenticate(String paramString1, String paramString2)
  {
    EmailTask localEmailTask = new EmailTask(TaskRunner.getInstance(), (byte)1);
    localEmailTask.username = paramString1;
    localEmailTask.password = paramString2;
    return localEmailTask;
  }

  /**
   * Mode 2 jumps from state 0 to 3, then runLoginAction walks states 3 to 6 on a spare channel and
   * verifies with these credentials.
   */
  public static EmailTask createRegister(String paramString1, String paramString2)
  {
    EmailTask localEmailTask = new EmailTask(TaskRunner.getInstance(), (byte)2);
    localEmailTask.username = paramString1;
    localEmailTask.password = paramString2;
    return localEmailTask;
  }

  /**
   * Mode 21: the first argument and the value kept in token build a change-password request, and
   * handleRegisterReply saves token only on a 200 reply.
   */
  public static EmailTask createPost(String paramString1, String paramString2)
  {
    EmailTask localEmailTask = new EmailTask(TaskRunner.getInstance(), (byte)21);
    localEmailTask.token = paramString2;
    localEmailTask.operation = StanzaBuilder.getInstance().buildChangePassword(paramString1, paramString2);
    return localEmailTask;
  }

  /**
   * Mode 8 preview download. The request carries the same 2560 limit that downloadAndSave enforces
   * for this mode. Its display area is the screen width minus 10 by the height minus two
   * getHeight2 values, so 240 by 320 with getHeight2 of 20 gives 230 by 280.
   */
  public static EmailTask createDownload(String paramString, int paramInt, long paramLong, boolean paramBoolean)
  {
    EmailTask localEmailTask = new EmailTask(TaskRunner.getInstance(), (byte)8);
    localEmailTask.resourceName = paramString;
    localEmailTask.flags = paramInt;
    localEmailTask.size = paramLong;
    localEmailTask.secure = paramBoolean;
    localEmailTask.nonce = AddressUtil.nextId();
    localEmailTask.operation = StanzaBuilder.getInstance().buildImageRequest(paramString, paramInt, 2560L, localEmailTask.nonce, paramBoolean, BaseGameCanvas.screenWidth - 10, BaseGameCanvas.screenHeight - 2 * TitleBar.getInstance().getHeight2());
    return localEmailTask;
  }

  /**
   * Mode 36 has no prebuilt request; runFetchState builds one from these fields at states 3 and 4.
   * flags is forced to 0 and secure to false, so the state 3 reply is read from uri and stored
   * under record index 0.
   */
  public static EmailTask createTokenRequest(String paramString1, String paramString2, boolean paramBoolean, long paramLong)
  {
    EmailTask localEmailTask = new EmailTask(TaskRunner.getInstance(), (byte)36);
    localEmailTask.fallbackMessage = paramString1;
    localEmailTask.size = paramLong;
    localEmailTask.secure = false;
    localEmailTask.flags = 0;
    localEmailTask.resumable = paramBoolean;
    localEmailTask.resourceName = paramString2;
    localEmailTask.nonce = AddressUtil.nextId();
    return localEmailTask;
  }

  /**
   * Mode 9 queries the server's account list, which handleAccountsReply merges into MailService.
   */
  public static EmailTask createFolderList()
  {
    EmailTask localEmailTask = new EmailTask(TaskRunner.getInstance(), (byte)9);
    localEmailTask.operation = StanzaBuilder.getInstance().buildPopQuery();
    return localEmailTask;
  }

  public static EmailTask createAddAccount(MailItem paramAccount)
  {
    EmailTask localEmailTask = new EmailTask(TaskRunner.getInstance(), (byte)16);
    localEmailTask.operation = StanzaBuilder.getInstance().buildCreatePop(paramAccount);
    localEmailTask.account = paramAccount;
    return localEmailTask;
  }

  /**
   * Mode 17: the same field map builds the request and is applied to the local account when the
   * reply arrives.
   */
  public static EmailTask createUpdateAccount(MailItem paramAccount, IntMap paramFieldReader)
  {
    EmailTask localEmailTask = new EmailTask(TaskRunner.getInstance(), (byte)17);
    localEmailTask.operation = StanzaBuilder.getInstance().buildUpdatePop(paramFieldReader);
    localEmailTask.account = paramAccount;
    localEmailTask.accountUpdate = paramFieldReader;
    return localEmailTask;
  }

  /**
   * Mode 18 keeps the account locally and, on reply, only marks field 13 with 128, the same mark
   * handleAccountsReply gives accounts missing from the server list.
   */
  public static EmailTask createDeleteAccount(MailItem paramAccount)
  {
    EmailTask localEmailTask = new EmailTask(TaskRunner.getInstance(), (byte)18);
    localEmailTask.operation = StanzaBuilder.getInstance().buildDeletePop(paramAccount);
    localEmailTask.account = paramAccount;
    return localEmailTask;
  }

  /**
   * Mode 19 sends the same create request as mode 16, but its reply sets field 13 to 1 instead of
   * adding the account.
   */
  public static EmailTask createEnableAccount(MailItem paramAccount)
  {
    EmailTask localEmailTask = new EmailTask(TaskRunner.getInstance(), (byte)19);
    localEmailTask.operation = StanzaBuilder.getInstance().buildCreatePop(paramAccount);
    localEmailTask.account = paramAccount;
    return localEmailTask;
  }

  /**
   * Mode 20 has no request: once the connect steps finish, execute runs runAccountCheck locally
   * and returns 0.
   */
  public static EmailTask createCheckAccount(MailItem paramAccount)
  {
    EmailTask localEmailTask = new EmailTask(TaskRunner.getInstance(), (byte)20);
    localEmailTask.account = paramAccount;
    return localEmailTask;
  }

  /**
   * Mode 32 fetches by url, with no 2560-byte cap in downloadAndSave.
   */
  public static EmailTask createFetchResource(String paramString, long paramLong)
  {
    EmailTask localEmailTask = new EmailTask(TaskRunner.getInstance(), (byte)32);
    localEmailTask.resourceName = paramString;
    localEmailTask.size = paramLong;
    localEmailTask.nonce = AddressUtil.nextId();
    localEmailTask.operation = StanzaBuilder.getInstance().buildUrlRequest(paramString, localEmailTask.nonce);
    return localEmailTask;
  }

  /**
   * Mode 33 image fetch; like mode 8, it sends the screen-derived size and is capped at 2560
   * bytes.
   */
  public static EmailTask createFetchImage(String paramString, long paramLong, int paramInt)
  {
    EmailTask localEmailTask = new EmailTask(TaskRunner.getInstance(), (byte)33);
    localEmailTask.resourceName = paramString;
    localEmailTask.size = paramLong;
    localEmailTask.flags = paramInt;
    localEmailTask.nonce = AddressUtil.nextId();
    localEmailTask.operation = StanzaBuilder.getInstance().buildPageRequest(paramString, paramInt, 2560L, localEmailTask.nonce, BaseGameCanvas.screenWidth - 10, BaseGameCanvas.screenHeight - 2 * TitleBar.getInstance().getHeight2());
    return localEmailTask;
  }

  /**
   * Entry for object replies; any result other than 1 ends the task. Ending a mode 1 login whose
   * username is an email address in an email domain first stops the channel. The channel then
   * returns to the pool, started first if the task is finished. An unfinished mode 2 task keeps
   * its channel, and in every case the task leaves the MailService queue.
   */
  protected void dispatchObject(int paramInt, Object paramObject)
  {
    if (handleObjectEvent(paramInt, paramObject) != 1)
    {
      if ((this.mode == 1) && (ContactUtil.isEmailAddress(this.username)) && (AddressUtil.isEmailDomain(this.username)) && (getCallback() != null))
        getCallback().stop();
      if (isFinished())
        releaseConnection(true);
      else if (this.mode != 2)
        releaseConnection(false);
      MailService.getInstance().getQueue().remove(this);
    }
  }

  /**
   * Reports a code through handleStringEvent. Unless that returns 1 (only the restart codes do),
   * it releases the channel and drops the task from the queue. Handlers return its result, so
   * failures propagate as 0.
   */
  protected byte dispatchString(int paramInt, String paramString)
  {
    byte b = handleStringEvent(paramInt, paramString);
    if (b != 1)
    {
      releaseConnection(true);
      MailService.getInstance().getQueue().remove(this);
    }
    return b;
  }

  /**
   * A finished task only calls start on its current channel, if any, and returns 0. States 0 to 2
   * go to dispatchState. From state 3 the mode decides: prebuilt requests are written, modes 20
   * and 34 do their work locally and return 0, and unknown modes return 0 doing nothing.
   */
  public byte execute()
  {
    if (isFinished())
    {
      if (getCallback() != null)
        getCallback().start();
      return 0;
    }
    if (this.state <= 2)
      return dispatchState();
    switch (this.mode)
    {
    case 2:
      runLoginAction();
      break;
    case 8:
    case 32:
    case 33:
      writeTo(this.operation, (byte)2);
      break;
    case 9:
    case 16:
    case 17:
    case 18:
    case 19:
    case 21:
      writeTo(this.operation, (byte)1);
      break;
    case 20:
      runAccountCheck();
      return 0;
    case 34:
      applyConfig();
      return 0;
    case 36:
      runFetchState();
      break;
    default:
      return 0;
    }
    return 1;
  }

  /**
   * Shared connect sequence for states 0 to 2. Returns 1 to continue, or the dispatchString result
   * when a step fails.
   */
  private byte dispatchState()
  {
    switch (this.state)
    {
    case 0:
      // While MailService is in state 1004 only a mode 1 login may proceed; every other mode fails
      // with 6000.
      if ((MailService.getInstance().getState() == 1004) && (this.mode != 1))
        return dispatchString(6000, null);
      try
      {
        // The gateway is probed with the login name: the given username for mode 1, otherwise the
        // stored account name. A failed probe is ignored once the task has finished, and a
        // SecurityException becomes 6005.
        String str = this.mode == 1 ? this.username : SettingsStore.activeStore.accountName;
        if ((!GatewayDetector.getInstance().probe(str)) && (!isFinished()))
          return dispatchString(6000, null);
      }
      catch (SecurityException localSecurityException)
      {
        return dispatchString(6005, null);
      }
      // Mode 2 connects and logs in through runLoginAction, so it skips states 1 and 2.
      if (this.mode == 2)
        setState((byte)3);
      else
        advanceState();
      return 1;
    case 1:
    {
      // State 1 takes a fresh pooled channel. If the channel carries the closed flag that
      // handleLoginReply sets after a successful login, the task jumps to state 3 and skips login.
      // Otherwise it connects to the proxy, and event 6105 in handleEvent moves it to state 2.
      if (getProxyHost() == null)
        return dispatchString(6000, null);
      DataChannel localConnection2 = acquireConnection();
      if (localConnection2.isClosed())
        setState((byte)3);
      else
        localConnection2.writeString(getProxyHost(), getProxyPort(), getId());
      return 1;
    }
    case 2:
      runSendState();
      return 1;
    default:
      return 0;
    }
  }

  /**
   * Issues the mode 36 request for the current step. State 3 sends the original name and its reply
   * supplies a new resourceName; state 4 fetches by that name. Without resumable, state 3 only
   * advances, which re-queues the task at 4.
   */
  private void runFetchState()
  {
    switch (this.state)
    {
    case 3:
      if (!this.resumable)
      {
        advanceState();
        return;
      }
      writeTo(StanzaBuilder.getInstance().buildImageRequest(this.resourceName, 0, 2560L, this.nonce, this.secure, BaseGameCanvas.screenWidth - 10, BaseGameCanvas.screenHeight - 2 * TitleBar.getInstance().getHeight2()), (byte)2);
      break;
    case 4:
      writeTo(StanzaBuilder.getInstance().buildUrlRequest(this.resourceName, this.nonce), (byte)2);
      break;
    default:
      break;
    }
  }

  /**
   * Mode 34 stores errorCode as the network setting, restarts gateway detection with it and
   * errorMessage, then probes again. Success is reported as 5314 and failure as 5315, but only
   * while the task is still running.
   */
  private void applyConfig()
  {
    SettingsStore.netSetting = this.errorCode;
    GatewayDetector.getInstance().cancel();
    GatewayDetector.getInstance().configure((byte)this.errorCode, this.errorMessage, SettingsStore.softwareForcePull);
    String str = this.mode == 1 ? this.username : SettingsStore.activeStore.accountName;
    boolean bool = GatewayDetector.getInstance().probe(str);
    if (!isFinished())
    {
      if (bool)
        notifyObject(5314, null);
      else
        dispatchString(5315, null);
    }
  }

  /**
   * Builds the state 2 login package. Mode 1 sends its username as both ids plus its password,
   * flagged true when the username is an email address. Other modes send the stored mailId,
   * account name and address. The host comes from getHost, which applyAccountResult can update
   * from a cid attribute.
   */
  private void runSendState()
  {
    boolean bool = false;
    String str1;
    String str2;
    String str3;
    if (this.mode == 1)
    {
      str3 = this.username;
      str2 = this.password;
      str1 = str3;
      if (ContactUtil.isEmailAddress(str3))
        bool = true;
    }
    else
    {
      str1 = SettingsStore.activeStore.mailId;
      str3 = SettingsStore.activeStore.accountName;
      str2 = SettingsStore.activeStore.address;
      bool = false;
    }
    writeTo(StanzaBuilder.getInstance().buildPackage(getHost(), str1, str3, str2, bool), (byte)2);
  }

  /**
   * Removes the account locally only if MailService still has a contact with its key and the
   * removal succeeds. Then both the service (5255) and the listener (5261) are told; otherwise
   * 5262 ends the task.
   */
  private void runAccountCheck()
  {
    if ((MailService.getInstance().getContactById(this.account.getKey()) != null) && (MailService.getInstance().removeContact(this.account)))
    {
      MailService.getInstance().handleNotify(5255, this.account);
      notifyObject(5261, this.account);
      return;
    }
    dispatchString(5262, null);
  }

  /**
   * Routes a reply by step and mode. A finished task only gives back its channel and ends. At
   * state 2, every mode except 2 is receiving the login reply, whatever its own handler is.
   */
  public byte handleObjectEvent(int paramInt, Object paramObject)
  {
    if (isFinished())
    {
      releaseConnection(true);
      return 0;
    }
    if ((this.state == 2) && (this.mode != 2))
      return handleLoginReply(paramInt, paramObject, this.mode);
    switch (this.mode)
    {
    case 1:
      return handleLoginReply(paramInt, paramObject, this.mode);
    case 2:
      return handleStored(paramInt, paramObject);
    case 8:
      return handleDownloadResult(paramInt, paramObject);
    case 9:
      return handleAccountsReply(paramInt, (XmlElement)paramObject);
    case 16:
    case 17:
    case 18:
    case 19:
      return handleAccountChange(paramInt, (XmlElement)paramObject);
    case 21:
      return handleRegisterReply(paramInt, (XmlElement)paramObject);
    case 32:
      return handleFetchPage(paramInt, paramObject);
    case 33:
      return handleFetchImage(paramInt, paramObject);
    case 36:
      return handleFetchResult(paramInt, paramObject);
    default:
      return 0;
    }
  }

  /**
   * Mode 2 replies per state. State 4 reads and checks two stanzas before advancing, state 5
   * advances on any reply, and state 6 hands the channel to PushWorker and returns 0, ending the
   * task. An IOException while reading becomes 5051.
   */
  private byte handleStored(int paramInt, Object paramObject)
  {
    try
    {
      switch (this.state)
      {
      case 4:
      {
        RecordStream localHttpResponse = (RecordStream)paramObject;
        XmlElement localXmlElement1 = getCallback().readResource(localHttpResponse);
        if (StanzaBuilder.getInstance().isError(localXmlElement1))
          return dispatchString(StanzaBuilder.getInstance().parseErrorCode(localXmlElement1), null);
        XmlElement localXmlElement2 = getCallback().readResource(localHttpResponse);
        if (StanzaBuilder.getInstance().isError(localXmlElement2))
          return dispatchString(StanzaBuilder.getInstance().parseErrorCode(localXmlElement2), null);
        advanceState();
        return 1;
      }
      case 5:
        advanceState();
        return 1;
      case 6:
        PushWorker.getInstance().start(getCallback(), GatewayDetector.getInstance().isDirect());
        break;
      default:
        return 0;
      }
      return 0;
    }
    catch (IOException localIOException)
    {
      return dispatchString(5051, null);
    }
  }

  /**
   * Mode 8 reply. The root's first child must pass the nonce and ready checks. Its first child
   * names the resource in url or uri per secure, and that child's first child gives count. Every
   * failure reports 5305. Result -2 means the task finished or an error was already reported, so
   * only the channel is released; 0 sends the preview package for the decoded name.
   */
  private byte handleDownloadResult(int paramInt, Object paramObject)
  {
    if (paramObject == null)
      return dispatchString(5305, null);
    RecordStream localHttpResponse = (RecordStream)paramObject;
    XmlElement localXmlElement1;
    try
    {
      localXmlElement1 = getCallback().readResource(localHttpResponse);
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
      return dispatchString(5305, null);
    }
    if (StanzaBuilder.getInstance().isError(localXmlElement1))
      return dispatchString(StanzaBuilder.getInstance().parseErrorCode(localXmlElement1), null);
    XmlElement localXmlElement2 = (XmlElement)localXmlElement1.getChildren().elementAt(0);
    if (StanzaBuilder.getInstance().isSessionMismatch(localXmlElement2, this.nonce))
      return dispatchString(5305, null);
    if (StanzaBuilder.getInstance().isNotReady(localXmlElement2))
      return dispatchString(5305, null);
    XmlElement localXmlElement3 = (XmlElement)localXmlElement2.getChildren().elementAt(0);
    if (localXmlElement3 == null)
      return dispatchString(5305, null);
    String str1;
    if (this.secure)
      str1 = localXmlElement3.getAttribute("url");
    else
      str1 = localXmlElement3.getAttribute("uri");
    if (str1 == null)
      return dispatchString(5305, null);
    XmlElement localXmlElement4 = (XmlElement)localXmlElement3.getChildren().elementAt(0);
    if (localXmlElement4 == null)
      return dispatchString(5305, null);
    String str2 = "0";
    if (localXmlElement4 != null)
      str2 = localXmlElement4.getAttribute("count");
    if (str2 == null)
      return dispatchString(5305, null);
    int i = downloadAndSave(str1, str2, this.size, this.flags, localHttpResponse);
    if (i == -1)
      dispatchString(5305, null);
    else if (i == -2)
      releaseConnection(true);
    else if (i == 0)
      writeTo(StanzaBuilder.getInstance().buildPreviewPackage(AddressUtil.decodeValue(this.resourceName)), (byte)0);
    return 0;
  }

  /**
   * Mode 36 reply, handled by state. Failures report 5311 with fallbackMessage, except server
   * error stanzas, which carry their own code.
   */
  private byte handleFetchResult(int paramInt, Object paramObject)
  {
    if (paramObject == null)
      return dispatchString(5311, this.fallbackMessage);
    RecordStream localHttpResponse = (RecordStream)paramObject;
    XmlElement localXmlElement1;
    try
    {
      localXmlElement1 = getCallback().readResource(localHttpResponse);
    }
    catch (IOException localIOException)
    {
      return dispatchString(5311, this.fallbackMessage);
    }
    switch (this.state)
    {
    case 3:
    {
      if (StanzaBuilder.getInstance().isError(localXmlElement1))
        return dispatchString(StanzaBuilder.getInstance().parseErrorCode(localXmlElement1), null);
      XmlElement localXmlElement2 = (XmlElement)localXmlElement1.getChildren().elementAt(0);
      if (StanzaBuilder.getInstance().isSessionMismatch(localXmlElement2, this.nonce))
        return dispatchString(5311, this.fallbackMessage);
      if (StanzaBuilder.getInstance().isNotReady(localXmlElement2))
        return dispatchString(5311, this.fallbackMessage);
      XmlElement localXmlElement3 = (XmlElement)localXmlElement2.getChildren().elementAt(0);
      if (localXmlElement3 == null)
        return dispatchString(5311, this.fallbackMessage);
      String str1;
      if (this.secure)
        str1 = localXmlElement3.getAttribute("url");
      else
        str1 = localXmlElement3.getAttribute("uri");
      if (str1 == null)
        return dispatchString(5311, this.fallbackMessage);
      XmlElement localXmlElement4 = (XmlElement)localXmlElement3.getChildren().elementAt(0);
      if (localXmlElement4 == null)
        return dispatchString(5311, this.fallbackMessage);
      String str2 = "0";
      if (localXmlElement4 != null)
        str2 = localXmlElement4.getAttribute("count");
      if (str2 == null)
        return dispatchString(5311, this.fallbackMessage);
      // At state 3, downloadAndSave replaces resourceName with the parsed name. If that name with
      // this size already has cached bytes, they are delivered at once as 5310 and the task ends.
      // Otherwise it advances to state 4 and returns 1 so the resource is fetched.
      int i = downloadAndSave(str1, str2, this.size, this.flags, localHttpResponse);
      if (i == -1)
        return dispatchString(5311, this.fallbackMessage);
      if (i == -2)
      {
        releaseConnection(true);
        return 0;
      }
      if (i == 0)
      {
        CacheEntry localCacheEntry = MailService.getInstance().getAttachment(this.size, this.resourceName);
        if (localCacheEntry == null)
        {
          advanceState();
          return 1;
        }
        try
        {
          byte[] arrayOfByte = MailService.getInstance().readAttachmentBytes(localCacheEntry.getTimestamp(), 0);
          if (arrayOfByte == null)
          {
            advanceState();
            return 1;
          }
          notifyObject(5310, new Object[] { this.resourceName, arrayOfByte, this.fallbackMessage });
          return 0;
        }
        catch (SecurityException localSecurityException)
        {
          localSecurityException.printStackTrace();
          return dispatchString(5311, this.fallbackMessage);
        }
      }
      // any other download result falls through to the state-4 handling
    }
    case 4:
    {
      if (StanzaBuilder.getInstance().isError(localXmlElement1))
        return dispatchString(StanzaBuilder.getInstance().parseErrorCode(localXmlElement1), null);
      XmlElement localXmlElement5 = (XmlElement)localXmlElement1.getChildren().elementAt(0);
      if (StanzaBuilder.getInstance().isSessionMismatch(localXmlElement5, this.nonce))
        return dispatchString(5311, this.fallbackMessage);
      if (StanzaBuilder.getInstance().isNotReady(localXmlElement5))
        return dispatchString(5311, this.fallbackMessage);
      XmlElement localXmlElement6 = (XmlElement)localXmlElement5.getChildren().elementAt(0);
      if (localXmlElement6 == null)
        return dispatchString(5311, this.fallbackMessage);
      // State 4 always reads the url attribute and stores under index 0. downloadAndSave itself
      // delivers the bytes as 5310 before the OK ack is written.
      String str3 = localXmlElement6.getAttribute("url");
      if (str3 == null)
        return dispatchString(5311, this.fallbackMessage);
      int j = downloadAndSave(str3, "0", this.size, 0, localHttpResponse);
      if (j == -1)
        return dispatchString(5311, this.fallbackMessage);
      if (j == -2)
        releaseConnection(true);
      else if (j == 0)
        writeTo(StanzaBuilder.getInstance().buildOkAck(), (byte)0);
      break;
    }
    default:
      break;
    }
    return 0;
  }

  /**
   * Mode 32 reply with the same shape as mode 36 state 4: url attribute, count 0, index 0.
   * Failures report 5311 with resourceName, and a server error keeps its own code but also passes
   * resourceName.
   */
  private byte handleFetchPage(int paramInt, Object paramObject)
  {
    if (paramObject == null)
      return dispatchString(5311, this.resourceName);
    RecordStream localHttpResponse = (RecordStream)paramObject;
    XmlElement localXmlElement1;
    try
    {
      localXmlElement1 = getCallback().readResource(localHttpResponse);
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
      return dispatchString(5311, this.resourceName);
    }
    if (StanzaBuilder.getInstance().isError(localXmlElement1))
      return dispatchString(StanzaBuilder.getInstance().parseErrorCode(localXmlElement1), this.resourceName);
    XmlElement localXmlElement2 = (XmlElement)localXmlElement1.getChildren().elementAt(0);
    if (StanzaBuilder.getInstance().isSessionMismatch(localXmlElement2, this.nonce))
      return dispatchString(5311, this.resourceName);
    if (StanzaBuilder.getInstance().isNotReady(localXmlElement2))
      return dispatchString(5311, this.resourceName);
    XmlElement localXmlElement3 = (XmlElement)localXmlElement2.getChildren().elementAt(0);
    if (localXmlElement3 == null)
      return dispatchString(5311, this.resourceName);
    String str = localXmlElement3.getAttribute("url");
    if (str == null)
      return dispatchString(5311, this.resourceName);
    int i = downloadAndSave(str, "0", this.size, 0, localHttpResponse);
    if (i == -1)
      return dispatchString(5311, this.resourceName);
    if (i == -2)
      releaseConnection(true);
    else if (i == 0)
      writeTo(StanzaBuilder.getInstance().buildOkAck(), (byte)0);
    return 0;
  }

  /**
   * Mode 33 reply. The resource is always read from uri whatever secure holds, the count element
   * must also carry pid, and every failure reports 5313.
   */
  private byte handleFetchImage(int paramInt, Object paramObject)
  {
    if (paramObject == null)
      return dispatchString(5313, null);
    RecordStream localHttpResponse = (RecordStream)paramObject;
    XmlElement localXmlElement1;
    try
    {
      localXmlElement1 = getCallback().readResource(localHttpResponse);
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
      return dispatchString(5313, null);
    }
    XmlElement localXmlElement2 = (XmlElement)localXmlElement1.getChildren().elementAt(0);
    if (StanzaBuilder.getInstance().isSessionMismatch(localXmlElement2, this.nonce))
      return dispatchString(5313, null);
    if (StanzaBuilder.getInstance().isNotReady(localXmlElement2))
      return dispatchString(5313, null);
    XmlElement localXmlElement3 = (XmlElement)localXmlElement2.getChildren().elementAt(0);
    if (localXmlElement3 == null)
      return dispatchString(5313, null);
    String str1 = localXmlElement3.getAttribute("uri");
    if (str1 == null)
      return dispatchString(5313, null);
    XmlElement localXmlElement4 = (XmlElement)localXmlElement3.getChildren().elementAt(0);
    if (localXmlElement4 == null)
      return dispatchString(5313, null);
    String str2 = "0";
    String str3 = "0";
    if (localXmlElement4 != null)
    {
      str2 = localXmlElement4.getAttribute("count");
      str3 = localXmlElement4.getAttribute("pid");
    }
    if ((str2 != null) && (str3 != null))
    {
      int i = downloadAndSave(str1, str2, this.size, this.flags, localHttpResponse);
      if (i == -1)
        return dispatchString(5313, null);
      if (i == -2)
        releaseConnection(true);
      else if (i == 0)
        writeTo(StanzaBuilder.getInstance().buildOkAck(), (byte)0);
      return 0;
    }
    return dispatchString(5313, null);
  }

  /**
   * Reads a reply's data chunks into memory and saves them as the preview file of an attachment
   * record. The cache entry is found by size and name, or created with count parsed from the
   * second argument. The record is found by the entry's timestamp and the index, or created too.
   * Returns 0 on success and -1 on any failure. It returns -2 when the task finished or a server
   * error was already dispatched, and callers then only release the channel.
   */
  private int downloadAndSave(String paramString1, String paramString2, long paramLong, int paramInt, RecordStream paramHttpResponse)
  {
    CacheEntry localCacheEntry = MailService.getInstance().getAttachment(paramLong, paramString1);
    if (localCacheEntry == null)
    {
      localCacheEntry = new CacheEntry();
      localCacheEntry.name = paramString1;
      try
      {
        // A count that is not a number fails the download before anything is stored.
        localCacheEntry.count = Integer.parseInt(paramString2);
      }
      catch (NumberFormatException localNumberFormatException)
      {
        localNumberFormatException.printStackTrace();
        return -1;
      }
      localCacheEntry.size = paramLong;
      if (MailService.getInstance().updateAttachment(localCacheEntry) == -1)
        return -1;
    }
    SyncRecord localResourceRecord = MailService.getInstance().getAttachmentEntry(localCacheEntry.getTimestamp(), paramInt);
    if (localResourceRecord == null)
    {
      localResourceRecord = new SyncRecord();
      localResourceRecord.length = localCacheEntry.getTimestamp();
      localResourceRecord.index = paramInt;
      localResourceRecord.setUnlocked(false);
      if (MailService.getInstance().addAttachment(localResourceRecord) == -1)
        return -1;
    }
    ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
    int i = 0;
    try
    {
      // Each pass reads a stanza and then its data. An empty chunk or an end stanza stops the
      // loop, and the finished check before every read lets a finished task stop between chunks.
      while (true)
      {
        if (isFinished())
        {
          localByteArrayOutputStream.close();
          return -2;
        }
        XmlElement localXmlElement = getCallback().readResource(paramHttpResponse);
        if (StanzaBuilder.getInstance().isError(localXmlElement))
        {
          localByteArrayOutputStream.close();
          dispatchString(StanzaBuilder.getInstance().parseErrorCode(localXmlElement), null);
          return -2;
        }
        byte[] arrayOfByte = getCallback().readAll(paramHttpResponse);
        int k = arrayOfByte.length;
        if (k <= 0)
          break;
        localByteArrayOutputStream.write(arrayOfByte);
        // i counts bytes kept. With 1024-byte chunks a preview stops after the third chunk, at
        // 3072 bytes, so it can pass 2560 by up to one chunk. Mode 32 and mode 36 at state 4 read
        // until an end stanza or an empty chunk.
        i += k;
        // previews stop once more than 2560 bytes have arrived
        if ((((this.mode == 8) || (this.mode == 33) || ((this.mode == 36) && (this.state == 3))) && (i > 2560L)) || (StanzaBuilder.getInstance().isEnd(localXmlElement)))
          break;
        try
        {
          Thread.sleep(10L);
        }
        catch (Exception localException)
        {
        }
      }
    }
    catch (IOException localIOException)
    {
      // A read failure sets the lowest flag bit of the record through field 2 and returns -1;
      // flags of 4 are stored as 5.
      byte b = (byte)(localResourceRecord.flags | 1);
      IntMap localFieldReader = new IntMap();
      localFieldReader.putByte(2, b);
      MailService.getInstance().updateAttachmentWith(localResourceRecord, localFieldReader);
      localIOException.printStackTrace();
      Log.writeMessage("net error in downloadAndSaveResource in EmailTask: " + localIOException.toString());
      return -1;
    }
    catch (SecurityException localSecurityException)
    {
      byte b = (byte)(localResourceRecord.flags | 1);
      IntMap localFieldReader = new IntMap();
      localFieldReader.putByte(2, b);
      MailService.getInstance().updateAttachmentWith(localResourceRecord, localFieldReader);
      localSecurityException.printStackTrace();
      Log.writeMessage("net error in downloadAndSaveResource in EmailTask: " + localSecurityException.toString());
      return -1;
    }
    byte[] arrayOfByte = localByteArrayOutputStream.toByteArray();
    try
    {
      localByteArrayOutputStream.close();
    }
    catch (IOException localIOException)
    {
      byte b = (byte)(localResourceRecord.flags | 1);
      IntMap localFieldReader = new IntMap();
      localFieldReader.putByte(2, b);
      MailService.getInstance().updateAttachmentWith(localResourceRecord, localFieldReader);
      localIOException.printStackTrace();
      return -1;
    }
    FileHandle localFileHandle1 = null;
    FileHandle localFileHandle2 = null;
    OutputStream localOutputStream = null;
    try
    {
      // Creates the preview directory if missing. The file is named from the record timestamp plus
      // .dat and is recreated empty, so old data is replaced.
      localFileHandle1 = FileHandle.openFile(StoragePaths.getInstance().getAttachPreviewDir(), false);
      if (!localFileHandle1.exists())
        localFileHandle1.createParentDirs();
      localFileHandle1.close();
      localFileHandle2 = FileHandle.openFile(StoragePaths.getInstance().getAttachPreviewDir() + localResourceRecord.getTimestamp() + ".dat", false);
      if (localFileHandle2.exists())
      {
        localFileHandle2.delete();
        localFileHandle2.create();
      }
      else
      {
        localFileHandle2.create();
      }
      localOutputStream = localFileHandle2.openOutputStream();
      localOutputStream.write(arrayOfByte);
    }
    catch (IOException localIOException)
    {
      // A write failure flags the record like a read failure and deletes the partial file.
      byte b = (byte)(localResourceRecord.flags | 1);
      IntMap localFieldReader = new IntMap();
      localFieldReader.putByte(2, b);
      MailService.getInstance().updateAttachmentWith(localResourceRecord, localFieldReader);
      localIOException.printStackTrace();
      Log.writeMessage("file error in downloadAndSaveResource in EmailTask: " + localIOException.toString());
      if (localOutputStream != null)
      {
        try
        {
          localOutputStream.close();
        }
        catch (IOException localIOException1)
        {
          localIOException1.printStackTrace();
        }
      }
      try
      {
        if (localFileHandle2 != null)
        {
          localFileHandle2.delete();
          localFileHandle2.close();
        }
        if (localFileHandle1 != null)
          localFileHandle1.close();
      }
      catch (IOException localIOException2)
      {
        localIOException2.printStackTrace();
      }
      return -1;
    }
    catch (SecurityException localSecurityException)
    {
      byte b = (byte)(localResourceRecord.flags | 1);
      IntMap localFieldReader = new IntMap();
      localFieldReader.putByte(2, b);
      MailService.getInstance().updateAttachmentWith(localResourceRecord, localFieldReader);
      localSecurityException.printStackTrace();
      Log.writeMessage("file error in downloadAndSaveResource in EmailTask: " + localSecurityException.toString());
      if (localOutputStream != null)
      {
        try
        {
          localOutputStream.close();
        }
        catch (IOException localIOException1)
        {
          localIOException1.printStackTrace();
        }
      }
      try
      {
        if (localFileHandle2 != null)
        {
          localFileHandle2.delete();
          localFileHandle2.close();
        }
        if (localFileHandle1 != null)
          localFileHandle1.close();
      }
      catch (IOException localIOException2)
      {
        localIOException2.printStackTrace();
      }
      return -1;
    }
    finally
    {
      // Runs on every path; close errors are only printed.
      if (localOutputStream != null)
      {
        try
        {
          localOutputStream.close();
        }
        catch (IOException localIOException)
        {
          localIOException.printStackTrace();
        }
      }
      try
      {
        if (localFileHandle2 != null)
          localFileHandle2.close();
        if (localFileHandle1 != null)
          localFileHandle1.close();
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    // Success clears the lowest flag bit, so 5 becomes 4, then delivers by mode. Previews get
    // 5304, mode 32 gets 5310 with the name, and images get 5312.
    byte b = (byte)(localResourceRecord.flags & ~1);
    IntMap localFieldReader = new IntMap();
    localFieldReader.putByte(2, b);
    MailService.getInstance().updateAttachmentWith(localResourceRecord, localFieldReader);
    switch (this.mode)
    {
    case 8:
      notifyObject(5304, arrayOfByte);
      break;
    case 32:
      notifyObject(5310, new Object[] { paramString1, arrayOfByte });
      break;
    case 33:
      notifyObject(5312, arrayOfByte);
      break;
    case 36:
      switch (this.state)
      {
      // Mode 36 state 3 delivers nothing. The data is decoded as UTF-8 and its first quoted value
      // becomes resourceName, so the text x="doc.pdf" rest gives doc.pdf. Without two quotes the
      // download counts as failed.
      case 3:
      {
        String str;
        try
        {
          str = new String(arrayOfByte, "utf-8");
        }
        catch (UnsupportedEncodingException localUnsupportedEncodingException)
        {
          localUnsupportedEncodingException.printStackTrace();
          return -1;
        }
        // the real resource name is the first quoted value of the reply
        int j = str.indexOf("\"");
        int m = str.indexOf("\"", j + 1);
        if ((j != -1) && (m != -1))
        {
          this.resourceName = str.substring(j + 1, m);
          return 0;
        }
        return -1;
      }
      case 4:
        notifyObject(5310, new Object[] { this.resourceName, arrayOfByte, this.fallbackMessage });
        return 0;
      default:
        return 0;
      }
    default:
      break;
    }
    return 0;
  }

  /**
   * Mode 21 reply. Success needs a first child whose text is the number 200 and a successful save
   * of token under field 1 of the active store, which gives 5302. A missing reply or child, any
   * other text or a failed save gives 5301.
   */
  private byte handleRegisterReply(int paramInt, XmlElement paramXmlElement)
  {
    if (paramXmlElement == null)
      return dispatchString(5301, null);
    XmlElement localXmlElement = paramXmlElement.getChild(0);
    if (localXmlElement != null)
    {
      String str = localXmlElement.getText();
      try
      {
        if (Integer.parseInt(str) == 200)
        {
          IntMap localFieldReader = new IntMap();
          localFieldReader.putString(1, this.token);
          if (MailService.getInstance().updateContactFields(SettingsStore.activeStore, localFieldReader))
          {
            notifyObject(5302, null);
            return 0;
          }
        }
      }
      catch (NumberFormatException localNumberFormatException)
      {
      }
    }
    return dispatchString(5301, null);
  }

  /**
   * Mode 9 reply: merges the server's list into the accounts MailService keeps for the active
   * store. Children whose t attribute is ma, in any letter case, become accounts; other children
   * are ignored.
   */
  private byte handleAccountsReply(int paramInt, XmlElement paramXmlElement)
  {
    Vector localVector1 = paramXmlElement.getChildren();
    Vector localVector2 = MailService.getInstance().getFolders(SettingsStore.activeStore.getKey());
    for (int i = 0; (localVector1 != null) && (i < localVector1.size()); i++)
    {
      XmlElement localXmlElement1 = (XmlElement)localVector1.elementAt(i);
      String str1 = localXmlElement1.getAttribute("t");
      if ((str1 == null ? "" : str1.toLowerCase()).equals("ma"))
      {
        MailItem localAccount1 = new MailItem();
        localAccount1.mailId = SettingsStore.activeStore.mailId;
        // Values come from the status and v attributes and from the server and port children.
        localAccount1.setAuthError(localXmlElement1.getAttribute("status"));
        localAccount1.fullName = localXmlElement1.getAttribute("v");
        localAccount1.setHidden(true);
        Vector localVector3 = localXmlElement1.getChildren();
        for (int j = 0; j < localVector3.size(); j++)
        {
          XmlElement localXmlElement2 = (XmlElement)localVector3.elementAt(j);
          String str2 = localXmlElement2.getName().toLowerCase();
          if (str2.equals("server"))
            localAccount1.emailAddress = localXmlElement2.getText();
          else if (str2.equals("port"))
            localAccount1.messageCount = TextUtils.parseIntOrDefault(localXmlElement2.getText());
        }
        localAccount1.timestamp = SettingsStore.activeStore.getKey();
        // Accounts are matched by fullName. A new one is added as built. A known one gets field 13
        // set to 1 plus the new server and port, and is removed from the folder list
        // (Vector.removeElement matches by equals) so the pass below skips it.
        MailItem localAccount2 = MailService.getInstance().getContact(localAccount1.fullName);
        if (localAccount2 == null)
        {
          MailService.getInstance().addContact(localAccount1);
        }
        else
        {
          IntMap localFieldReader = new IntMap();
          localFieldReader.putShort(13, (short)1);
          localFieldReader.putString(11, localAccount1.emailAddress);
          localFieldReader.putInt(12, localAccount1.messageCount);
          MailService.getInstance().updateContactFields(localAccount2, localFieldReader);
          localVector2.removeElement(localAccount2);
        }
      }
    }
    // accounts the server no longer lists are flagged
    for (int i = 0; i < localVector2.size(); i++)
    {
      MailItem localAccount3 = (MailItem)localVector2.elementAt(i);
      IntMap localFieldReader = new IntMap();
      // 128 is the same mark that mode 18 writes on delete.
      localFieldReader.putShort(13, (short)128);
      MailService.getInstance().updateContactFields(localAccount3, localFieldReader);
    }
    notifyObject(5256, null);
    return 0;
  }

  /**
   * Applies the local side of modes 16 to 19 and reports a success or failure code per mode; the
   * reply contents are not read. handleStringEvent also calls it for code 1000 with a null reply,
   * where other modes reach only the poll step. Unless the mode is 18 or the gateway is direct,
   * PushWorker polling is then set to 60 seconds.
   */
  private byte handleAccountChange(int paramInt, XmlElement paramXmlElement)
  {
    switch (this.mode)
    {
    case 16:
      if (MailService.getInstance().addContact(this.account))
      {
        notifyObject(5257, null);
        break;
      }
      notifyObject(5263, null);
      break;
    case 17:
      if (MailService.getInstance().updateContactFields(this.account, this.accountUpdate))
      {
        notifyObject(5258, null);
        break;
      }
      notifyObject(5264, null);
      break;
    case 18:
    {
      IntMap localFieldReader = new IntMap();
      localFieldReader.putShort(13, (short)128);
      if (MailService.getInstance().updateContactFields(this.account, localFieldReader))
      {
        notifyObject(5259, null);
        break;
      }
      notifyObject(5265, null);
      break;
    }
    case 19:
    {
      IntMap localFieldReader = new IntMap();
      localFieldReader.putShort(13, (short)1);
      if (MailService.getInstance().updateContactFields(this.account, localFieldReader))
      {
        notifyObject(5260, null);
        break;
      }
      notifyObject(5266, null);
      break;
    }
    default:
      break;
    }
    if ((this.mode != 18) && (!GatewayDetector.getInstance().isDirect()))
      PushWorker.getInstance().setPollSeconds(60);
    return 0;
  }

  /**
   * Maps a code to a notification. It returns 1 only for the restart codes, so dispatchString
   * keeps the task for those and ends it for every other code, including the ignored 8001.
   */
  public byte handleStringEvent(int paramInt, String paramString)
  {
    if (paramInt == 8001)
      return 0;
    switch (paramInt)
    {
    // 602, 604 and 8405 clear the channel's closed flag and restart at state 1, where a fresh
    // channel is taken.
    case 602:
    case 604:
    case 8405:
      if (getCallback() != null)
        getCallback().setClosed(false);
      return restart();
    case 1000:
      handleAccountChange(5257, null);
      return 0;
    // 6000 puts MailService into state 1003 and reports 6000. An add or update (modes 16, 17)
    // while the service is not in 1003 instead reports 1005 and leaves the state unchanged.
    case 6000:
      if (((this.mode != 17) && (this.mode != 16)) || (MailService.getInstance().getState() == 1003))
      {
        MailService.getInstance().setState(1003);
        notifyString(6000, null);
        break;
      }
      notifyString(1005, null);
      break;
    default:
      // Other codes pass through unchanged, except for download modes and modes 22 to 24, which
      // report a fixed code of their own. Mode 32 adds resourceName and mode 36 adds
      // fallbackMessage.
      if ((this.mode != 8) && (this.mode != 32) && (this.mode != 33) && (this.mode != 36) && (this.mode != 22) && (this.mode != 23) && (this.mode != 24))
      {
        notifyString(paramInt, paramString);
        break;
      }
      switch (this.mode)
      {
      case 8:
        notifyString(5305, null);
        break;
      case 22:
        notifyString(5206, null);
        break;
      case 23:
        notifyString(5209, null);
        break;
      case 24:
        notifyString(5202, null);
        break;
      case 32:
        notifyString(5311, this.resourceName);
        break;
      case 33:
        notifyString(5313, null);
        break;
      case 36:
        notifyString(5311, this.fallbackMessage);
        break;
      default:
        break;
      }
      break;
    }
    return 0;
  }

  /**
   * Event 6105 while a connect step (state 1 or 3) is pending moves to the next step. Any other
   * event, or 6105 at another state, goes straight to the listener.
   */
  public void handleEvent(int paramInt, Object paramObject)
  {
    if ((paramInt == 6105) && ((1 == this.state) || (3 == this.state)))
    {
      advanceState();
      return;
    }
    notifyObject(paramInt, paramObject);
  }

  /**
   * Mode 2's login sequence, one write per state. State 3 connects a spare channel with the
   * getWapName value and fallback port, and 4 opens the stream with the stored mailId. State 5
   * authenticates and 6 verifies with the task's credentials. handleEvent and handleStored advance
   * between these writes.
   */
  private void runLoginAction()
  {
    switch (this.state)
    {
    case 3:
      acquireSecondaryConnection().writeString(getProxyUser(), getFallbackPort(), getId());
      break;
    case 4:
      writeTo(StanzaBuilder.getInstance().buildStreamOpen(SettingsStore.activeStore.mailId), (byte)2);
      break;
    case 5:
      writeTo(StanzaBuilder.getInstance().buildAuth(), (byte)1);
      break;
    case 6:
      writeTo(StanzaBuilder.getInstance().buildVerify(null, this.username, this.password), (byte)1);
      break;
    default:
      break;
    }
  }

  /**
   * Login reply for state 2 and for mode 1; an XmlElement object just advances. Otherwise three
   * stanzas are read in order, any of which may carry an error code, and the third holds account
   * data. The channel's closed flag is then set, which lets state 1 of a later task that gets this
   * channel skip to state 3. Mode 1 ends here with 0, while other modes advance to their own step.
   */
  private byte handleLoginReply(int paramInt, Object paramObject, byte paramByte)
  {
    if ((paramObject instanceof XmlElement))
    {
      advanceState();
      return 1;
    }
    try
    {
      RecordStream localHttpResponse = (RecordStream)paramObject;
      DataChannel localConnection2 = getCallback();
      XmlElement localXmlElement1 = localConnection2.readResource(localHttpResponse);
      if (StanzaBuilder.getInstance().isError(localXmlElement1))
        return dispatchString(StanzaBuilder.getInstance().parseErrorCode(localXmlElement1), null);
      XmlElement localXmlElement2 = localConnection2.readResource(localHttpResponse);
      if (StanzaBuilder.getInstance().isError(localXmlElement2))
        return dispatchString(StanzaBuilder.getInstance().parseErrorCode(localXmlElement2), null);
      XmlElement localXmlElement3 = localConnection2.readResource(localHttpResponse);
      if (StanzaBuilder.getInstance().isError(localXmlElement3))
        return dispatchString(StanzaBuilder.getInstance().parseErrorCode(localXmlElement3), null);
      getCallback().setClosed(true);
      applyAccountResult(localXmlElement3);
      if (paramByte == 1)
        return 0;
      advanceState();
      return 1;
    }
    catch (IOException localIOException)
    {
      return dispatchString(5051, null);
    }
  }

  /**
   * Returns any current channel to the pool, started, before taking a pooled one, so the task
   * holds one pooled channel at a time.
   */
  protected DataChannel acquireConnection()
  {
    if (getCallback() != null)
      releaseConnection(true);
    DataChannel localConnection2 = ConnectionPool.getInstance().acquire();
    setCallback(localConnection2);
    return localConnection2;
  }

  /**
   * Unlike acquireConnection, this creates a spare channel and does not release the current one
   * first.
   */
  protected DataChannel acquireSecondaryConnection()
  {
    DataChannel localConnection2 = ConnectionPool.getInstance().createSpare();
    setCallback(localConnection2);
    return localConnection2;
  }

  /**
   * Detaches the channel and returns it to the pool, calling start on it first when asked. Without
   * a channel it does nothing, so repeated calls are harmless.
   */
  protected void releaseConnection(boolean paramBoolean)
  {
    if (getCallback() != null)
    {
      DataChannel localConnection2 = getCallback();
      if (paramBoolean)
        localConnection2.start();
      setCallback(null);
      ConnectionPool.getInstance().release(localConnection2);
    }
  }

  /**
   * Every state change also re-adds the task to its manager through addTaskIfAbsent. Going from 2
   * to 3 here hands the shared login over to the mode step.
   */
  protected void advanceState()
  {
    this.state = (byte)(1 + this.state);
    this.manager.addTaskIfAbsent(this);
  }

  protected void setState(byte paramByte)
  {
    this.state = paramByte;
    this.manager.addTaskIfAbsent(this);
  }

  private String getHost()
  {
    return MailService.defaultText;
  }

  /**
   * A direct gateway uses its getApnName and getApnPort values, any other the getNetName and
   * getNetPort values. An unparsable port falls back to 40004 or 8080.
   */
  private String getProxyHost()
  {
    if (GatewayDetector.getInstance().isDirect())
      return GatewayDetector.getInstance().getApnName();
    return GatewayDetector.getInstance().getNetName();
  }

  private int getProxyPort()
  {
    if (GatewayDetector.getInstance().isDirect())
    {
      try
      {
        return Integer.parseInt(GatewayDetector.getInstance().getApnPort());
      }
      catch (Exception localException)
      {
        return 40004;
      }
    }
    try
    {
      return Integer.parseInt(GatewayDetector.getInstance().getNetPort());
    }
    catch (Exception localException)
    {
      return 8080;
    }
  }

  private String getProxyUser()
  {
    return GatewayDetector.getInstance().getWapName();
  }

  /**
   * A missing or unparsable port falls back to 41000.
   */
  private int getFallbackPort()
  {
    try
    {
      int i = Integer.parseInt(GatewayDetector.getInstance().getWapPort());
      return i;
    }
    catch (Exception localException)
    {
    }
    return 41000;
  }

  /**
   * Reads the account stanza of a login reply. A non-empty aliaserror ends the task with 9000 plus
   * its value, so 12 gives 9012. A mode 1 email login with an empty getMobile value fails with
   * 6202. A non-empty cid replaces the host sent by later login packages, and a non-empty user is
   * announced as 5053 together with the mobile value.
   */
  private void applyAccountResult(XmlElement paramXmlElement)
  {
    String str1 = paramXmlElement.getAttribute("aliaserror");
    if ((str1 != null) && (str1.length() > 0))
    {
      dispatchString(9000 + Integer.parseInt(str1), null);
      return;
    }
    String str2 = StanzaBuilder.getInstance().getMobile(paramXmlElement);
    if ((this.mode == 1) && (ContactUtil.isEmailAddress(this.username)) && ((str2 == null) || (str2.length() == 0)))
    {
      dispatchString(6202, null);
      return;
    }
    String str3 = paramXmlElement.getAttribute("cid");
    if ((str3 != null) && (!str3.equals("")))
      MailService.defaultText = str3;
    String str4 = StanzaBuilder.getInstance().getUser(paramXmlElement);
    if ((str4 != null) && (str4.length() > 0))
      notifyObject(5053, new String[] { str4, str2 });
  }

  /**
   * Returns 1 so dispatchString keeps the task and its queue entry; state 1 then takes a new
   * channel.
   */
  private byte restart()
  {
    releaseConnection(true);
    setState((byte)1);
    return 1;
  }
}
