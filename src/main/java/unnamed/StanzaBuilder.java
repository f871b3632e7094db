/*
 * Builds the client's outgoing protocol requests as small XML trees of XmlElement and wraps them
 * in HttpRequest objects, each tagged with a fixed integer code. A request carries either one
 * tree's text or a binary bundle of several length-prefixed trees. The XML builders start from
 * createElement and its helpers (createIq, createSiElement, createElementWithAttr and the dsc
 * helpers), hang children off a parent, and serialize the root with toString. The shared instance
 * from getInstance also holds two scratch buffers that serializeContact reuses between calls. The
 * remaining public methods read server replies: the is... checks and parseErrorCode test
 * attributes, while getUser and getMobile pull text from child elements.
 */
package unnamed;

import com.netease.rpmms.SettingsStore;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

public class StanzaBuilder {
   /**
    * Created lazily on the first getInstance call; every later call returns this same object, so
    * the scratch fields below are shared by all callers.
    */
   static StanzaBuilder instance;
   /**
    * Scratch list reused by serializeContact to collect one contact's names or values; it is
    * emptied before and after each use, so nothing carries over between contacts.
    */
   Vector valueList;
   /**
    * Scratch buffer that serializeContact uses to join the entries of valueList with commas; it is
    * reset to length zero before and after each field.
    */
   StringBuffer joinBuffer;
   public static StanzaBuilder getInstance() {
      if( instance == null ){
         instance = new StanzaBuilder();
      }
      return instance;
   }

   /**
    * Renders a self-closing stream element and turns it into an open tag by cutting the text at
    * the first "/>" and appending ">". For example <stream ... from="x"/> becomes <stream ...
    * from="x">. If the rendered text had no "/>", indexOf would return -1 and substring would
    * throw.
    */
   public HttpRequest buildStreamOpen( String from ) {
      XmlElement st = createElement(null, "stream", null);
      st.setAttribute("protocol", "coremail" );
      st.setAttribute("version", "1.0" );
      st.setAttribute( "from", from );
      String text = st.toString();
      return HttpRequest.createText( text.substring(0, text.indexOf("/>")) + ">"
            , 259);
   }

   public HttpRequest buildAuth( ) {
      XmlElement auth = createElement(null, "auth", null);
      auth.setAttribute("method", "PLAIN" );
      return HttpRequest.createText( auth.toString(), 260);
   }

   /**
    * The cid attribute is added only for a non-null, non-empty cid; user and password always
    * become child text elements, even when null.
    */
   public HttpRequest buildVerify( String cid, String u, String p ){
      XmlElement verify = createElement(null, "verify", null);
      if( cid != null && cid.length() > 0 ){
         verify.setAttribute("cid", cid );
      }
      createElement(verify, "user", u);
      createElement(verify, "password", p);
      return HttpRequest.createText( verify.toString(), 261);
   }

   public HttpRequest buildLogout(){
      // Uses a fresh id from AddressUtil.nextId, so each logout request carries its own id.
      XmlElement logout = createIq( AddressUtil.nextId(), "set" );
      createElement(logout, "logout", null );
      return HttpRequest.createText( logout.toString(), 792 );
   }

   /**
    * Packs three XML texts into one binary body, in a fixed order: stream header, list stat, then
    * login auth. Each is encoded as UTF-8 and written as a 4-byte big-endian length
    * (DataOutputStream.writeInt) followed by its bytes. Any exception during encoding or writing
    * makes the method return null instead of a request.
    */
   public HttpRequest buildPackage( String sid, String from, String user, String password, boolean querymobile ){
      ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
      DataOutputStream dos = new DataOutputStream(out);
      try{
      byte[] tmp = buildStreamHeader(from).getBytes("utf-8");
      dos.writeInt( tmp.length );
      dos.write(tmp);
      tmp = buildListStat(from).getBytes("utf-8");
      dos.writeInt( tmp.length );
      dos.write(tmp);
      tmp = buildLoginAuth(sid, user, password, querymobile).getBytes("utf-8");
      dos.writeInt(tmp.length);
      dos.write(tmp);
      byte[] b = out.toByteArray();
      // Closing a ByteArrayOutputStream has no effect on the bytes already copied into b.
      out.close();
      out=null;
      dos=null;
      return HttpRequest.create( b, 257 );
      }catch( Exception e ){
         return null;
      }
   }

   public HttpRequest buildSend( IntMap msg_item ) {
      XmlElement iq = createIq( AddressUtil.nextId(), "set" );
      // The send element gets its msg child, with headers, body and attachments, from fillMessage.
      fillMessage(createElement(iq, "send", null), msg_item);
      return HttpRequest.createText( iq.toString(), 777 );
   }

   public HttpRequest buildForward( IntMap msg_item ) {
      XmlElement iq = createIq( AddressUtil.nextId(), "set" );
      XmlElement forward = createElement(iq, "forward", null);
      // The forwarded message's id comes from IntMap key 6; the new message content is added below
      // by fillMessage, as in buildSend.
      forward.setAttribute("mid", msg_item.getString(6));
      forward.setAttribute("t", "quote");
      // Template "2" is used only when this is a trial build and the feature flag is off; in every
      // other case the template is "3".
      if(PlatformFlags.isTrialBuild()&&!PlatformFlags.isFeatureEnabled()){
         forward.setAttribute("template", "2");
      }else{
         forward.setAttribute("template", "3");
      }
      fillMessage(forward, msg_item);
      return HttpRequest.createText( iq.toString(), 784  );
   }
   /**
    * Asks for one file by uri (mid) inside an si get. The si element gets a fresh id as its sid,
    * while the iq id is the from argument.
    */
   public HttpRequest buildFileGet( String from, String mid, AttachmentItem att, int length, boolean rcs, boolean isSupportGzip ){
      XmlElement iq = createIq( from, "si" );
      XmlElement fl = createFileElement(createSiElement(iq, AddressUtil.nextId(), "get"), mid );
      if( rcs ) fl.setAttribute( "rcs", "utf-8" );
      if( isSupportGzip ) createTcElement(fl, "gzip" );
      // A range element is added only when resuming (offset > 0) or when a length is requested.
      // Without a length it carries only off, and the server decides how much to send.
      if(att.offset>0 || length > 0){
         XmlElement range = createElement(fl, "range", null);
         range.setAttribute("off", att.offset+"");
         if( length > 0 ){
            // Caps len at size - offset - 1. For example, with size 1000, offset 200 and length
            // 900, 900 > 799, so len = 799; with length 500, len = 500.
            if(length> att.size-att.offset-1){//下载超过了文件的范围
               range.setAttribute("len", att.size-att.offset-1+"");
            }else{
               range.setAttribute("len", length+"");
            }
         }
      }
      return HttpRequest.createText( iq.toString(), 768 );
   }

   /**
    * Uses the same length-prefixed framing as buildPackage: one stat/attach frame per uri, in
    * array order, then one ok iq frame. An empty array yields only the ok frame. Any exception
    * returns null.
    */
   public HttpRequest buildAttachBatch( String[] uris, boolean isPreview){
      ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
      DataOutputStream dos = new DataOutputStream(out);
      try{
      for( int i = 0; i < uris.length; i ++ ){
         byte[] tmp = buildAttachString(uris[i], isPreview).getBytes("utf-8");
         dos.writeInt( tmp.length );
         dos.write(tmp);
      }
      byte[] tmp = buildOkReply( AddressUtil.nextId() ).getBytes("utf-8");
      dos.writeInt( tmp.length );
      dos.write(tmp);
      byte[] b = out.toByteArray();
      out.close();
      out=null;
      dos=null;
      return HttpRequest.create( b, 770 );
      }catch( Exception e ){
         return null;
      }
   }

   /**
    * Produces <stat><attach uri=.../></stat>; preview="true" is set before uri only when isPreview
    * is true.
    */
   private String buildAttachString(String uri, boolean isPreview){
      XmlElement stat = createElement(null, "stat", null);
      XmlElement attach = createElement(stat, "attach", null);
      if(isPreview)attach.setAttribute("preview", "true");
      attach.setAttribute("uri", uri);
      return stat.toString();
   }

   /**
    * Builds an ok iq carrying the given id; the outgoing "from" value is a fixed literal.
    */
   private String buildOkReply( String id ){
      XmlElement reply = createElement(null, "iq", null);
      reply.setAttribute("from", "mobilemail.com");
      reply.setAttribute("t", "ok");
      reply.setAttribute("id", id);
      return reply.toString();
   }

   /**
    * Sends the same ok iq as the last frame of buildAttachBatch, but as plain text, under the same
    * request code 770.
    */
   public HttpRequest buildOkAck(  ){
      return HttpRequest.createText( buildOkReply( AddressUtil.nextId() ), 770 );
   }

   public HttpRequest buildPopQuery() {
      XmlElement iq = createElement(null, "iq", null);
      iq.setAttribute("t", "get");
      iq.setAttribute("id", AddressUtil.nextId());
      // The qr child asks for the POP list by its t attribute only; it has no other content.
      createElement(iq, "qr", null).setAttribute("t", "POP");
      return HttpRequest.createText( iq.toString(), 1536 );
   }

   /**
    * Copies three MailItem fields into child elements as written: address becomes p, emailAddress
    * becomes server, and messageCount, as a decimal string, becomes port.
    */
   public HttpRequest buildCreatePop( MailItem item ) {
      XmlElement iq = createElement(null, "iq", null);
      iq.setAttribute("t", "set");
      iq.setAttribute("id", AddressUtil.nextId());
      XmlElement act = createElement(iq, "act", null);
      act.setAttribute("t", "crPOP");
      XmlElement it = createElement(act, "it", null);
      it.setAttribute("t", "ma");
      it.setAttribute("v", item.fullName);
      createElement(it, "p", item.address);
      createElement(it, "server", item.emailAddress);
      createElement(it, "port", String.valueOf(item.messageCount));
      return HttpRequest.createText( iq.toString(), 1537 );
   }

   /**
    * Only v is mandatory (key 2). p (key 1) and server (key 11) are added when non-null, and port
    * (key 12) only when positive. getInteger(12) is unboxed without a null check, so key 12 must
    * hold a value.
    */
   public HttpRequest buildUpdatePop( IntMap item ) {
      XmlElement iq = createElement(null, "iq", null);
      iq.setAttribute("t", "set");
      iq.setAttribute("id", AddressUtil.nextId());
      XmlElement act = createElement(iq, "act", null);
      act.setAttribute("t", "upPOP");
      XmlElement it = createElement(act, "it", null);
      it.setAttribute("t", "ma");
      it.setAttribute("v", item.getString( 2 ) );
      if( item.getString( 1 ) != null ){
         createElement(it, "p", item.getString( 1 ) );
      }
      if( item.getString( 11 ) != null ) {
         createElement(it, "server", item.getString( 11 ) );
      }
      if( item.getInteger( 12 ).intValue() > 0 ) {
         createElement(it, "port", String.valueOf( item.getInteger( 12 ).intValue() ) );
      }
      return HttpRequest.createText( iq.toString(), 1538 );
  }

   /**
    * Identifies the POP entry to delete only by item.fullName in the v attribute.
    */
   public HttpRequest buildDeletePop( MailItem item ) {
      XmlElement iq = createElement(null, "iq", null);
      iq.setAttribute("t", "set");
      iq.setAttribute("id", AddressUtil.nextId());
      XmlElement act = createElement(iq, "act", null);
      act.setAttribute("t", "delPOP");
      XmlElement it = createElement(act, "it", null);
      it.setAttribute("t", "ma");
      it.setAttribute("v", item.fullName);
      return HttpRequest.createText( iq.toString(), 1539 );
   }

   /**
    * 构造一个ppsend类型的si消息。
    * @param att 需要发送的附件。
    * @param id si节点的sid值。
    * @return ppsend的Si消息。
    */
   public HttpRequest buildPpSend( AttachmentItem att, String id ){
      XmlElement iq = createIq( AddressUtil.nextId(), "si" );
      XmlElement fl = createElement(createSiElement(iq, id, "ppsend"), "fl", null);
      fl.setAttribute("n", att.name);
      fl.setAttribute("sz", att.size+"");
      // The uri attribute is added only when a non-empty uri exists, so a first send without one
      // carries just name and size.
      if(att.uri != null && att.uri.length()>0)fl.setAttribute("uri", att.uri+"");

      return HttpRequest.createText( iq.toString(), 515 );
   }
   /**
    * 构造一个发送附件的si消息。
    * @param att 需要发送的附件。
    * @param id si节点的sid值。
    * @param hasGzip 是否带gzip压缩的tc元素。
    * @param isResumed 是否续传，续传时带range元素。
    * @return 目的是发送附件的Si消息。
    */
   public HttpRequest buildSendFile( AttachmentItem att, String id, boolean hasGzip, boolean isResumed ){
      XmlElement iq = createIq( AddressUtil.nextId(), "si" );
      XmlElement si = createSiElement(iq, id, "send");
      // Without a uri the si element is sent empty: no fl, tc or range child.
      if( att.uri != null ){
         XmlElement fl = createElement(si, "fl", null);
         fl.setAttribute("uri", att.uri);
         if( hasGzip ){
            createElement(fl, "tc", null).setAttribute("v", "gzip");
         }
         // A range is sent only when both isResumed and offset > 0. len is the rest of the file;
         // for example, size 1000 and offset 200 give off=200, len=800.
         if( isResumed && att.offset > 0 ) {
            XmlElement range = createElement(fl, "range", null);
            range.setAttribute("off", att.offset+"");
            range.setAttribute("len", ""+(att.size - att.offset));
         }
      }
      return HttpRequest.createText( iq.toString(), 516 );
   }

   /**
    * The tf element carries the sid, plus end="true" and echo="true" only for the matching flags.
    * The att argument does not affect the output.
    */
   public HttpRequest buildTransferFinish( AttachmentItem att, String sid, boolean expectSuccess, boolean needReply ){
      XmlElement tf = createElementWithAttr(null, "tf", null, "sid", sid );
      if( expectSuccess ) tf.setAttribute("end", "true");
      if( needReply ) tf.setAttribute("echo", "true");
      return HttpRequest.createText( tf.toString(), 517 );
   }
   public HttpRequest buildUploadStream( AttachmentItem att, InputStream is, int compressType ){
      // Streams the body from att.offset onward; uri and name come from the same attachment. The
      // false flag and the code 518 are passed through unchanged.
      return HttpRequest.createStream( is, att.offset, compressType, att.uri, att.name, false, 518 );
   }
   /**
    * 构造search请求。
    * @param maxCount 最大邮件个数
    * @param speedFetch 为true时带strict="true"
    * @param isForceEngine 为true时sync="true"，否则sync="false"
    * @param mark 只取未读信封
    * @param prd 请求开始日期，大于0时才带prd节点
    * @param sortByDate 是否按日期降序
    * @param filter 未使用
    * @return search请求。
    */
   public HttpRequest buildSearch( int maxCount, boolean speedFetch, boolean isForceEngine, boolean mark, long prd, boolean sortByDate, Vector filter ){
      XmlElement iq = createIq( AddressUtil.nextId(), "get" );
      XmlElement qr = createElement(iq, "qr", null);
      qr.setAttribute("t", "search");
      qr.setAttribute("ver", "2.0");
      // strict is either "true" or absent, whereas sync is always written, as "true" or "false".
      if (speedFetch) qr.setAttribute("strict", "true");
      if (isForceEngine) {
         qr.setAttribute("sync", "true");
      } else {
         qr.setAttribute("sync", "false");
      }
      // maxCount is written as given; the method does not check it for zero or negative values.
      qr.setAttribute("limit", String.valueOf(maxCount));
      if (mark) {
         // 只取未读信封
         createElementWithAttr(qr, "flg", "false","t", "seen");
      }
      // 哪个时段的邮件
      if (prd >0) {
         // 请求开始日期
         createElementWithAttr(qr, "prd", null, "start", String.valueOf(prd));
      }
      // The ord element has text "date" and desc="true", which gives <ord desc="true">date</ord>.
      if(sortByDate) {
         // 日期降序
         createElementWithAttr(qr, "ord", "date", "desc", "true");
      }
      return HttpRequest.createText( iq.toString(), 785 );
   }


   /**
    * The seen attribute mirrors needBody, so fetching bodies also sets seen="true". A null mids
    * array adds no it elements but still sends op and pg. The page values go into pg as pid=ver,
    * sz=siz, sh and sw.
    */
   public HttpRequest buildFetch( String[] mids, boolean needBody, int ver, long siz, int sh, int sw ){
      XmlElement iq = createIq( AddressUtil.nextId(), "get" );
      XmlElement fetch = null;
      if( needBody ) fetch = createElementWithAttr(iq, "fetch", null, "seen", "true" );
      else fetch = createElementWithAttr(iq, "fetch", null, "seen", "false" );
      createElementWithAttr(fetch, "op", null, "t", "bd" );
      XmlElement it;
      for( int i = 0; mids != null && i < mids.length; i ++ ){
         it = createElement(fetch, "it", null);
         it.setAttribute("t", "mid");
         it.setAttribute("v", mids[i] );
      }
      XmlElement pg = createElement(fetch, "pg", null );
      pg.setAttribute("pid", String.valueOf( ver ) );
      pg.setAttribute("sz", String.valueOf( siz ) );
      pg.setAttribute("sh", String.valueOf( sh ) );
      pg.setAttribute("sw", String.valueOf( sw ) );
      return HttpRequest.createText( iq.toString(), 786 );
   }

   /**
    * Concatenates the serialized contacts in vector order and skips any that serialize to null. A
    * null vector gives null, and an empty vector gives "".
    */
   public String serializeList( Vector cle ) {
      if( cle == null ) return null;
      StringBuffer tmp = new StringBuffer();
      for( int i = 0; i < cle.size(); i ++ ){
         String r = serializeContact( (Attribute)cle.elementAt(i ) );
         if( r != null ) tmp.append( r );
      }

      return tmp.toString();
   }
   /**
    * Returns null when the element is null, has a null name, or has neither names nor values; the
    * partly built item is then discarded. Otherwise it emits an imcontact with id from start, a
    * friendName dsc, and comma-joined friendTel and email dsc fields.
    */
   public String serializeContact( Attribute element){
      if(element == null ) return null;
      XmlElement item = createElement(null, "imcontact", null);
      // Both branches write String.valueOf(element.start), so start = -1 gives id="-1", just like
      // any other value.
      if( element.start == -1 ){
         item.setAttribute("id", String.valueOf(-1));
      }else{
         item.setAttribute("id", String.valueOf(element.start) );
      }
      if( element.name == null ) return null;
      addDscField(item, "friendName", element.name );
      if( element.getNameCount() == 0 && element.getValueCount() == 0 ){
         return null;
      }
      // The shared scratch objects are created once and cleared here. A previous call's leftovers
      // therefore cannot leak into this contact.
      if( valueList == null ){
         valueList = new Vector();
      }else{
         valueList.removeAllElements();
      }
      if( joinBuffer == null ){
         joinBuffer = new StringBuffer();
      }else{
         joinBuffer.setLength(0);
      }
      if( element.getNameCount() > 0 ){
         element.addNamesTo(valueList);
         // Joins with commas but none after the last entry. For example, names ["a", "b", "c"]
         // give "a,b,c".
         for( int j = 0; j < valueList.size(); j ++ ){
            joinBuffer.append( valueList.elementAt(j) );
            if( j != valueList.size() - 1 ){
               joinBuffer.append(",");
            }
         }
         addDscField(item, "friendTel", joinBuffer.toString() );
         // Cleared again so the values loop below starts from an empty list and buffer.
         valueList.removeAllElements();
         joinBuffer.setLength(0);
      }
      if( element.getValueCount() > 0 ){
         element.addValuesTo(valueList);
         for( int j = 0; j < valueList.size(); j ++ ){
            joinBuffer.append( valueList.elementAt(j) );
            if( j != valueList.size() - 1 ){
               joinBuffer.append(",");
            }
         }
         addDscField(item, "email", joinBuffer.toString() );
         valueList.removeAllElements();
         joinBuffer.setLength(0);
      }
      return item.toString();
   }

   /**
    * Asks the server to take in the contact file at uri, declared as UTF-8 by cs.
    */
   public HttpRequest buildUploadImc( String uri ){
      XmlElement iq = createElement(null, "iq", null);
      iq.setAttribute("id", AddressUtil.nextId());
      iq.setAttribute("t", "set");
      XmlElement act = createElement(iq, "act", null);
      act.setAttribute("t", "uploadimc");
      XmlElement fl = createElement(act, "fl", null);
      fl.setAttribute("cs", "utf-8");
      fl.setAttribute("uri", uri);
      return HttpRequest.createText( iq.toString(), 1280 );
   }
   public HttpRequest buildCountImc(  ){
      XmlElement iq = createElement(null, "iq", null);
      iq.setAttribute("id", AddressUtil.nextId());
      iq.setAttribute("t", "get");
      XmlElement qr = createElement(iq, "qr", null);
      qr.setAttribute("t", "countimc");
      return HttpRequest.createText( iq.toString(), 1281 );
   }
   /**
    * Shares request code 1281 with buildCountImc and buildGetFiles; the qr t value is what tells
    * the queries apart.
    */
   public HttpRequest buildListImc(  ){
      XmlElement iq = createElement(null, "iq", null);
      iq.setAttribute("id", AddressUtil.nextId());
      iq.setAttribute("t", "get");
      XmlElement qr = createElement(iq, "qr", null);
      qr.setAttribute("t", "listimc");
      return HttpRequest.createText( iq.toString(), 1281 );
   }
   /**
    * Adds one fl per mid, each with cs and rcs set to UTF-8 and an optional gzip tc element. A
    * null mids array sends an si with no files.
    */
   public HttpRequest buildGetFiles( String[] mids, String sid, boolean isGzip ){
      XmlElement iq = createIq( AddressUtil.nextId(), "si" );
      XmlElement si = createSiElement(iq, sid, "get");
      for( int i = 0; mids != null && i < mids.length; i ++ ){
         XmlElement fl = createFileElement(si, mids[i] );
         fl.setAttribute("cs", "utf-8");
         fl.setAttribute("rcs", "utf-8");
         if( isGzip ) createTcElement(fl, "gzip");
      }
      return HttpRequest.createText( iq.toString(), 1281 );
   }
   /**
    * limitsize and lastid are added only when positive, so passing 0 for either leaves that bound
    * out.
    */
   public HttpRequest buildContactQuery( long id, long size ){
      XmlElement iq = createElement(null, "iq", null);
      iq.setAttribute("id", AddressUtil.nextId());
      iq.setAttribute("t", "get");
      XmlElement qr = createElement(iq, "qr", null);
      qr.setAttribute("t", "contact");
      if(size>0){
         qr.setAttribute("limitsize", ""+size);
      }
      if(id > 0){
         qr.setAttribute("lastid", ""+id);
      }
      return HttpRequest.createText( iq.toString(), 1282 );
   }


   /**
    * The old and new passwords go as plain child text inside the act element.
    */
   public HttpRequest buildChangePassword(String op, String np){

      XmlElement iq = createElement(null, "iq", null);
      iq.setAttribute("id", AddressUtil.nextId());
      iq.setAttribute("t", "set");
      XmlElement act = createElement(iq, "act", null);
      act.setAttribute("t", "changePWD");
      createElement(act, "old", op);
      createElement(act, "new", np);
      return HttpRequest.createText( iq.toString(), 1024 );

   }
   /**
    * 构造一个取html页面中的图片的消息。
    * @param imgid 图片的uri或url。
    * @param pid 第几页
    * @param siz 每页的大小
    * @param pageUri 作为si节点的sid值。
    * @param pageUrl true表示imgid是url；false表示imgid是uri。
    * @return 取页面图片的消息。
    */
   public HttpRequest buildImageRequest( String imgid, int pid, long siz, String pageUri, boolean pageUrl, int sw, int sh ){
      XmlElement iq = createElement(null, "iq", null);
      iq.setAttribute("t", "si");
      iq.setAttribute("id", AddressUtil.nextId());
      XmlElement si = createElement(iq, "si", null);
      si.setAttribute("t", "get");
      si.setAttribute("sid", pageUri);
      XmlElement fl = createElement(si, "fl", null);
      fl.setAttribute("rcs", "utf-8");
      // pageUrl picks which attribute carries imgid: url when true, uri when false. The other
      // image attributes are fixed: rcs utf-8, imgfmt jpg and preview true.
      if( pageUrl ){
         fl.setAttribute("url", imgid);
      }else{
         fl.setAttribute("uri", imgid);
      }
      fl.setAttribute("imgfmt", "jpg");
      fl.setAttribute("preview", "true");
      XmlElement pg = createElement(fl, "pg", null );
      pg.setAttribute("pid", String.valueOf( pid ) );
      pg.setAttribute("sz", String.valueOf( siz ) );
      pg.setAttribute("sh", String.valueOf( sh ) );
      pg.setAttribute("sw", String.valueOf( sw ) );
      return HttpRequest.createText( iq.toString(), 800 );
   }
   /**
    * 构造一个取文本页面的消息，页面定位符是pageURL。
    * @param pageURL 页面的url。
    * @param id 用来标识文本页面的id。
    * @return 取文本页面的消息。
    */
   public HttpRequest buildUrlRequest( String pageURL, String id ){
      XmlElement iq = createElement(null, "iq", null);
      iq.setAttribute("t", "si");
      iq.setAttribute("id", AddressUtil.nextId());
      XmlElement si = createElement(iq, "si", null);
      si.setAttribute("t", "get");
      si.setAttribute("sid", id);
      // The fl element carries only the url; unlike buildPageRequest, there is no pg paging
      // element.
      createElement(si, "fl", null).setAttribute("url", pageURL);
      return HttpRequest.createText( iq.toString(), 801 );
   }
   /**
    * 构造一个取文本页面的消息，页面定位符是pageUri。
    * @param pageUri 页面的uri。
    * @param pid 第几页
    * @param siz 每页的大小
    * @param pageId 用来标识文本页面的id。
    * @return 取文本页面的消息。
    */
   public HttpRequest buildPageRequest( String pageUri, int pid, long siz, String pageId, int sw, int sh ){
      XmlElement iq = createElement(null, "iq", null);
      iq.setAttribute("t", "si");
      iq.setAttribute("id", AddressUtil.nextId());
      XmlElement si = createElement(iq, "si", null);
      si.setAttribute("t", "get");
      si.setAttribute("sid", pageId);
      XmlElement fl = createElement(si, "fl", null);
      fl.setAttribute("rcs", "utf-8");
      fl.setAttribute("uri", pageUri);
      XmlElement pg = createElement(fl, "pg", null );
      pg.setAttribute("pid", String.valueOf( pid ) );
      pg.setAttribute("sz", String.valueOf( siz ) );
      pg.setAttribute("sh", String.valueOf( sh ) );
      pg.setAttribute("sw", String.valueOf( sw ) );
      return HttpRequest.createText( iq.toString(), 802 );
   }
   /**
    * 构造一个预览单个附件的package包。
    */
   public HttpRequest buildPreviewPackage(String uri){
      ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
      DataOutputStream dos = new DataOutputStream(out);
      try{
      byte[] tmp = buildAttachString(uri, true).getBytes("utf-8");
      dos.writeInt( tmp.length );
      dos.write(tmp);

      tmp = buildOkIq().getBytes("utf-8");
      dos.writeInt( tmp.length );
      dos.write(tmp);

      byte[] b = out.toByteArray();
      out.close();
      out=null;
      dos=null;
      return HttpRequest.create( b, 800 );
      }catch( Exception e ){
         return null;
      }
   }
   /**
    * 构造一个回复ok的Iq元素。
    */
   public String buildOkIq(){
      XmlElement ok = createElement(null, "iq", null);
      ok.setAttribute("from", "mobilemail.com");
      ok.setAttribute("t", "ok");
      ok.setAttribute("id", AddressUtil.nextId() );
      return ok.toString();
   }
   /**
    *
    * 构造一个noop消息。
    */
   public HttpRequest buildNoopRequest(){
      // The iq is a get holding an empty neednoop child.
      XmlElement iq = createIq(AddressUtil.nextId(), "get");
      createElement(iq, "neednoop", null);
      return HttpRequest.createText( iq.toString(), 793 );
   }

   /**
    * 构造一个client ack消息。
    * @param id Iq节点的ID属性。
    * @return Client Ack消息。
    */
   public HttpRequest buildClientAck( String id ){
      XmlElement reply = createElement(null, "iq", null);
      reply.setAttribute("from", "client1.com");
      reply.setAttribute("type", "ok");
      reply.setAttribute("id", id );
      return HttpRequest.createText( reply.toString(), 791 );
   }




   /**
    * 通用的生成一个Xml元素的方法。如果该元素没有文本值，则传入null
    * @param parent 需要挂接到哪个父节点上。
    * @param name 节点的名字。
    * @param v 这个节点为TextNode类型的节点，它的文本值是多少。
    * @return 生成的一个Xml元素节点。
    */
   private XmlElement createElement(XmlElement parent, String name, String v ){
      XmlElement temp = new XmlElement();
      temp.setName(name);
      if(parent!=null) temp.setParent( parent );
      if(v!=null)temp.setText( v );
      return temp;
   }

   /**
    * 创建一个文件元素，其uri属性就是形参mid的值。
    */
   private XmlElement createFileElement( XmlElement parent, String mid ){
      XmlElement fl = createElement(parent, "fl", null);
      fl.setAttribute("uri", mid);
      return fl;
   }

   /**
    * 创建一个表征压缩协议的tc元素。
    */
   private XmlElement createTcElement( XmlElement parent, String v ){
      XmlElement tc = createElement(parent, "tc", null);
      tc.setAttribute("v", v);
      return tc;
   }

   /**
    * 创建一个Iq节点。
    * @param id 节点的id值。
    * @param type 节点的type值。
    * @return 一个Iq的节点。
    */
   private XmlElement createIq( String id, String type ){
      // The type becomes the t attribute; a null id is passed straight to setAttribute.
      XmlElement send = createElement(null, "iq", null);
      send.setAttribute("t", type);
      send.setAttribute("id", id);
      return send;
   }

   /**
    * The uri argument is written as the sid attribute of the si element.
    */
   private XmlElement createSiElement( XmlElement parent, String uri, String type ){
      XmlElement si = createElement(parent, "si", null);
      si.setAttribute("t", type);
      si.setAttribute("sid", uri);
      return si;
   }


   /**
    * 创建某一个dsc元素，在消息中描述为<dsc n="From">v</dsc>(形参name=From)。
    * @param name 这个dsc信息的名字是什么。
    * @param v 这个dsc信息的值是什么。
    */
   private XmlElement createDscElement( XmlElement parent, String name, String v ){
      return createElementWithAttr(parent, "dsc", v, "n", name);
   }
   
   /**
    * 创建一个含有键值对属性的元素。
    * @param elementName 这个节点的名字。
    * @param v 这个节点的文本值。
    * @param name 这个属性的名字。
    * @param attv 这个属性的值。
    */
   private XmlElement createElementWithAttr( XmlElement parent, String elementName, String v, String name, String attv ){
      XmlElement element = createElement(parent, elementName, v);
      element.setAttribute(name, attv);
      return element;
   }

   /**
    * 创建某一个dsc元素，在消息中描述为<dsc n="friendName">v</dsc>(形参name=friendName)。
    * @param name 这个dsc信息的名字是什么。
    * @param v 这个dsc信息的值是什么。
    */
   private void addDscField( XmlElement parent, String name, String v ){
      // createAttrElement takes the attribute name before the element name, so this call builds
      // the same <dsc n=name>v</dsc> shape as createDscElement.
      createAttrElement(parent, "n", "dsc", name, v);
   }

   private XmlElement createAttrElement( XmlElement parent, String attName, String elementName, String attvalue, String v ){
      XmlElement element = createElement(parent, elementName, v);
      element.setAttribute( attName, attvalue );
      return element;
   }
   
   /**
    * 判断给定的元素是否是一个含有end="true"属性的节点。
    * @param element 给定的待判断的元素。
    * @return true如果在目标元素中存在end="true"属性；否则，返回false。
    */
	  public boolean isEnd( XmlElement element ){
	      boolean result = false;
	      String end = element.getAttribute("end");
	      if( end != null && end.toLowerCase().equals("true") ){
	         result = true;
	      }
	      return result;
	   }
   /**
    * Returns true for a null element, a missing t, or any t other than exactly "ready". Only
    * t="ready" gives false.
    */
   public boolean isNotReady( XmlElement element ){
      if( element != null ){
         String type = element.getAttribute("t");
         if( type == null || !type.equals("ready")){
            return true;
         }else{
            return false;
         }
      }else
         return true;
   }
   /**
    * Returns false only when the element exists and its sid equals restoreSession exactly; a null
    * element or a missing sid counts as a mismatch.
    */
   public boolean isSessionMismatch( XmlElement element, String restoreSession ){
      if( element != null ){
         String sid = element.getAttribute("sid");
         if( sid == null || !sid.equals(restoreSession) ){
            return true;
         }else{
            return false;
         }
      }else{
         return true;
      }
   }

   /**
    * Treats three cases as errors: a null element, t="error", or an element named err or error.
    * Every other element is not an error.
    */
   public boolean isError( XmlElement element ){
      boolean result = true;
      if( element == null ){
         return true;
      }else{
         String type = element.getAttribute("t");
         if( type != null && type.equals("error") ){//判断根下的err，或者是it下的err
            result = true;
         }else if( !element.getName().equals("err") && !element.getName().equals("error") ){
            result = false;
         }else{//<error p=”###OK”/>
            result = true;
         }
      }
      return result;
   }

   /**
    * Returns -1 unless isError holds and a numeric code attribute is found. With t="error" it
    * reads the first child, or that child's first child when the first child is an it. An err or
    * error element is read directly. A missing or non-numeric code leaves -1.
    */
   public int parseErrorCode( XmlElement element ){
      int code = -1;
      if( isError( element ) ){
         XmlElement err = null;
         String type = element.getAttribute("t");
         if( type != null && type.equals("error") ){//判断根下的err，或者是it下的err
            // elementAt(0) requires at least one child here; the try below covers only the number
            // parsing.
            err = (XmlElement)element.getChildren().elementAt(0);
            if( err.getName().equals("it") ) {
               err = (XmlElement)err.getChildren().elementAt(0);
            }
         }else if( !element.getName().equals("err") && !element.getName().equals("error")){
            err = (XmlElement)element.getChildren().elementAt(0);
         }else{//<error p=”###OK”/>
            err = element;
         }
         if( err != null ){
            try{
               code = Integer.parseInt( err.getAttribute("code") );
            }catch( Exception e ){}
         }
      }
      return code;
   }


   /**
    * Builds the auth element from the binary package; user and password sit as u and p text inside
    * vr. cid is added only for a non-empty sid, and querymobile only when requested.
    */
   private String buildLoginAuth( String sid, String u, String p, boolean querymobile ){
      XmlElement auth = createElement(null, "auth", null);
      auth.setAttribute("t", "PLAIN");
      XmlElement vr = createElement(auth, "vr", null);
      vr.setAttribute("agent", "enable");
      vr.setAttribute("os", "j2me");
      if(sid!=null&&!sid.equals(""))vr.setAttribute("cid", sid);
      if(querymobile) vr.setAttribute("querymobile", "true");
      createElement(vr, "u", u);
      createElement(vr, "p", p);
      return auth.toString();
   }

   /**
    * Uses the same open-tag trick as buildStreamOpen but with the short names st, pt and ver.
    */
   private String buildStreamHeader( String e ){
      XmlElement st = createElement(null, "st", null);
      st.setAttribute("pt", "cm");
      st.setAttribute("ver", "1.0");
      st.setAttribute("from", e);
      String text = st.toString();
      return text.substring(0, text.indexOf("/>")) + ">";
   }

   public String buildListStat( String from ){
      XmlElement stat = createElement(null, "stat", null);
      XmlElement list = createElement(stat, "list", null);
      list.setAttribute("from", from);
      list.setAttribute("os", "j2me");

      // The id attribute is added only when a non-empty device id is available.
      String id = AddressUtil.getDeviceId();
      if(id != null && !id.equals("") ){
         list.setAttribute("id",id);
      }

      list.setAttribute("software_version", "1.4.0 Build 20110221");
      list.setAttribute("model", PlatformFlags.getPlatformName());
      return stat.toString();
   }

   /**
    * Builds the msg element in a fixed order: sz from key 19 when present, then headers, body and
    * attachments. The body gets the extra text from buildBody for the contact found by the id in
    * key 7.
    */
   private void fillMessage( XmlElement parent, IntMap im ) {
      XmlElement m = createElement(parent, "msg", null);
      Long size = im.getLong( 19 );
      if( size != null ) m.setAttribute("sz", size.toString() );
      fillHeaders(m, im );

      // getLong(7) is unboxed into a long, so key 7 must hold a value. getContactById must return
      // a non-null MailItem, because buildBody dereferences it.
      long contactId = im.getLong(7);
      MailItem c = MailService.getInstance().getContactById(contactId);
      createElementWithAttr(m, "bd", buildBody(im.getString( 15 ), c ), "t", "text/plain");

      // add attachments info.
      Object tempObject = im.getObject( 22 );
      // Key 22 must hold a Vector of AttachmentItem when present. Null entries and entries with a
      // null uri or a size of 0 or less are skipped, although the amp element is still added.
      if(tempObject != null) {
    	  Vector attachments = (Vector)tempObject;
    	  XmlElement amp = createElement(m, "amp", null);
          for(int i = 0;i<attachments.size();i++) {
        	  AttachmentItem item = (AttachmentItem)attachments.elementAt(i);
        	  if(item != null && item.uri != null && item.size > 0) {
        		 XmlElement fl = createElement(amp, "fl", null);
            	 fl.setAttribute("uri", item.uri);
            	 fl.setAttribute("n", item.name);
        	  }
          }
      }
   }
   /**
    * From (key 8), Subject (key 0) and To (key 9) are always written, with addresses passed
    * through AddressUtil.formatAddress. Cc (key 10) and Bcc (key 11) are added only when
    * non-empty.
    */
   private void fillHeaders( XmlElement parent, IntMap im ) {
      XmlElement hdp = createElement(parent, "hdp", null );
      createDscElement(hdp, "From", AddressUtil.formatAddress(im.getString( 8 ) ) );
      createDscElement(hdp, "Subject", im.getString( 0 ) );
      createDscElement(hdp, "To", AddressUtil.formatAddress(im.getString( 9 ) ) );
      String cc = im.getString(10);
      if(cc!=null&&cc.length()>0)createDscElement(hdp, "Cc", AddressUtil.formatAddress(cc) );
      String bcc = im.getString(11);
      if(bcc !=null&&bcc.length()>0)createDscElement(hdp, "Bcc", AddressUtil.formatAddress(bcc) );
      createDscElement(hdp, "X-mailer", "Sample Rpmms Mail Java_" + "1.4.0 Build 20110221"
      );
   }
   /**
    * 在原始正文的后面，添加附加文本
	* @param mainText 原始邮件正文
	* @param contact 对应的MailItem
	* @return String
    */
   private String buildBody(String mainText, MailItem contact){
	   StringBuffer b = new StringBuffer();
	   b.append(mainText);
	   // The owner name is appended only for a hidden contact whose trimmed ownerName is non-empty
	   // and differs from stored string 174. ownerName must not be null.
	   if(contact.isHidden()&&!contact.ownerName.trim().equals("")&&!contact.ownerName.trim().equals(SettingsStore.getString(174))){
		   b.append("\r\n\r\n\r\n").append(AddressUtil.decodeName(contact.ownerName));
	   }
	   b.append("\r\n\r\n\r\n");
	   // After three CRLFs the body always ends with a stored string: 174 when a trial build has
	   // the feature off, otherwise 175.
	   if(PlatformFlags.isTrialBuild()&&!PlatformFlags.isFeatureEnabled())b.append(SettingsStore.getString(174));
	   else b.append(SettingsStore.getString(175));
       return b.toString();

   }
   
   /**
    * 从新的verify返回的xml消息中，提取用户名。
    * @param element 需要解析的xml根元素节点。
    * @return 返回用户名。
    */
   public String getUser( XmlElement element ){
	      if( element == null ) return "";
	      String username = "";
	      
	      Vector uTags = element.getChildrenByName("u");
          if( uTags==null || uTags.size()==0 ){
        	  uTags = element.getChildrenByName("user");
          }
	      for( int i = 0; uTags != null && i < uTags.size(); i ++ ){
	         username = ((XmlElement)uTags.elementAt(i)).getText();
	         if( username != null && !username.equals("")) break;
	      }
	      return username;
	   }

   /**
    * 提取返回的信息中认证的手机号码。
    */
   public String getMobile( XmlElement element ){
      if( element == null ) return "";
      String mobile = "";
      Vector mobs = element.getChildrenByName("mobile");
      for( int i = 0; mobs != null && i < mobs.size(); i ++ ){
         mobile = ((XmlElement)mobs.elementAt(i)).getText();
         if( mobile != null && !mobile.equals("") ) break;
      }
      return mobile;
   }
}
