/*
 * Sends numbered commands to the server named by the communityServer property and returns its text
 * reply as lines. configure must run before any request, because it fills serverUrl and baseQuery.
 * A request flows through buildCommand (query text and escaping), then transport (GET through
 * fetchGet by default, or POST), then decodeSpecialChars and splitLines. All state is static and
 * shared: playerKey goes into every query and lastStatus reports the latest transfer. splitTabs
 * cuts one returned line into tab-separated fields.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

public final class ServerClient
{
  /**
   * 0 while nothing has been read, 512 once at least one reply byte arrived, and 256 after any
   * failure; a failure after some bytes still gives 256, and the partial reply is returned.
   */
  public static int lastStatus = 0;
  /**
   * Sent near the start of every query after an escaped tab; null leaves out both the key and that
   * tab.
   */
  public static String playerKey = "NEW";
  static String appId;
  static String carrierId;
  static String localeId;
  static String serverUrl;
  static String baseQuery;
  /**
   * True sends the query in the URL through fetchGet; false posts it as the request body.
   */
  static boolean useGet = true;
  
  public static void configure()
  {
    storeConfig(AppProps.getProp("appId"), AppProps.getProp("carrierId"), AppProps.getProp("localeId"), AppProps.getProp("communityServer"));
  }
  
  private static void storeConfig(String appId, String carrierId, String localeId, String serverUrl)
  {
    ServerClient.appId = appId;
    ServerClient.carrierId = carrierId;
    ServerClient.localeId = localeId;
    ServerClient.serverUrl = serverUrl;
    baseQuery = new StringBuffer().append(ServerClient.appId).append("%09").append(ServerClient.carrierId).append("%09").append(ServerClient.localeId).toString();
  }
  
  /**
   * Returns null when the reply is empty, which includes failed transfers, otherwise its non-empty
   * lines; args become the last line of the query.
   */
  public static String[] requestWithArgs(short command, String args)
  {
    return splitLines(buildRequest(command, new StringBuffer(args)));
  }
  
  public static String[] request(short command)
  {
    return splitLines(buildRequest(command, null));
  }
  
  /**
   * Builds "command=", three code characters and an escaped body: "%09" playerKey "%0A" baseQuery,
   * then "%0A" and args when args were given. Each piece is inserted at position 0, so they are
   * added in reverse order. Escaping runs before the code and "command=" are added, which keeps
   * their '=' literal. The buffer passed in is changed and returned.
   */
  private static StringBuffer buildCommand(short n, StringBuffer cmd)
  {
    boolean has_tail = true;
    if (cmd == null)
    {
      has_tail = false;
      cmd = new StringBuffer(17 + baseQuery.length());
    }
    // The high byte picks the first code character: 1, 2 and 3 map to 'u', 'm' and 's', and any
    // other value is used as the raw char.
    char ch1 = (char)(n >> 8);
    if (n >> 8 == 1) ch1 = 'u';
    if (n >> 8 == 2) ch1 = 'm';
    if (n >> 8 == 3) ch1 = 's';
    int v, h;
    // Only the last two decimal digits of the low byte survive: 0x0217 has high byte 2 and low
    // byte 23, so ch3 is '2', ch4 is '3' and the code is "m23"; a low byte of 123 also gives "23".
    char ch2 = (char)((v = (h = n & 0xFF) & 0xFF) % 10);
    char ch3 = (char)(((v - ch2) / 10) % 10 + 48);
    char ch4 = (char)(ch2 + 48);
    if (has_tail) cmd.insert(0, "%0A");
    cmd.insert(0, baseQuery);
    cmd.insert(0, "%0A");
    if (playerKey != null)
    {
      cmd.insert(0, playerKey);
      cmd.insert(0, "%09");
    }
    encodeSpecialChars(cmd);
    cmd.insert(0, ch4);
    cmd.insert(0, ch3);
    cmd.insert(0, ch1);
    cmd.insert(0, "command=");
    return cmd;
  }
  
  private static StringBuffer buildRequest(short command, StringBuffer args)
  {
    args = buildCommand(command, args);
    args = transport(args);
    decodeSpecialChars(args);
    return args;
  }
  
  // Escapes each character other than letters, digits, '-' and '%' as '_',
  // the digit count, its hex digits written as 'a'..'p', and '-'.
  private static void encodeSpecialChars(StringBuffer s)
  {
    int i = s.length();
    int k;
    do
    {
      k = -1;
      for (int j = 0; j < i; j++)
      {
        boolean special = true;
        char v;
        if ((v = s.charAt(j)) >= 'A')
        {
          if (v <= 'Z') special = false;
        }
        if ((v >= 'a') && (v <= 'z')) special = false;
        if ((v >= '0') && (v <= '9')) special = false;
        if (v == '-') special = false;
        if (v == '%') special = false;
        // k ends as the last special character before i, so escaping proceeds from the end toward
        // the start.
        if (special) k = j;
      }
      if (k >= 0)
      {
        StringBuffer s1 = new StringBuffer();
        int v = s.charAt(k);
        int numbits;
        // char values are never negative, so 0..127 get 2 hex digits, 128..32767 get 4 and higher
        // values get 8.
        if ((v >= 0) && (v <= 32767)) numbits = v > 127 ? 4 : 2;
          else numbits = 8;
        s1.insert(0, '-');
        // Each nibble is inserted at the front, so the most significant digit comes first: a space
        // (32, 0x20) becomes "_2ca-".
        for (int j = 0; j < numbits; j++)
        {
          s1.insert(0, (char)(97 + (v & 0xF)));
          v >>= 4;
        }
        s1.insert(0, (char)(48 + numbits));
        s1.insert(0, '_');
        s.deleteCharAt(k);
        s.insert(k, s1.toString());
        // Limiting the next scan to before k keeps the inserted escape, which itself contains '_',
        // out of later passes; the loop ends when a scan finds nothing.
        i = k;
      }
    }
    while (k >= 0);
  }
  
  // Reverses encodeSpecialChars on the server's reply.
  private static void decodeSpecialChars(StringBuffer s)
  {
    int k;
    do
    {
      k = -1;
      try
      {
        // Finds the last '_' followed by the digit 2, 4 or 8; charAt(j + 1) throws when '_' is the
        // final character, which ends the scan and keeps the earlier match.
        for (int j = 0; j < s.length(); j++)
        {
          int sz;
          if ((s.charAt(j) == '_') && (((sz = s.charAt(j + 1) - 48) == 2) || (sz == 4) || (sz == 8))) k = j;
        }
      }
      catch (Exception e) {}
      try
      {
        int sz;
        if ((k >= 0) && (((sz = s.charAt(k + 1) - 48) == 2) || (sz == 4) || (sz == 8)))
        {
          int v = 0;
          for (int j = 0; j < sz; j++) v = v << 4 | s.charAt(k + 2 + j) - 97 & 0xF;
          // Removes '_', the count digit, the sz letters and the closing character, then puts the
          // decoded char in their place; a truncated escape throws and stops decoding.
          for (int j = 0; j < 3 + sz; j++) s.deleteCharAt(k);
          s.insert(k, (char)v);
        }
      }
      catch (Exception e)
      {
        k = -1;
      }
    }
    while (k >= 0);
  }
  
  private static StringBuffer transport(StringBuffer query)
  {
    if (useGet) return fetchGet(query);
    HttpConnection connection = null;
    InputStream in = null;
    OutputStream out = null;
    StringBuffer response = new StringBuffer();
    lastStatus = 0;
    try
    {
      connection = (HttpConnection)Connector.open(serverUrl, Connector.READ_WRITE);
      connection.setRequestMethod("POST");
      connection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Confirguration/CLDC-1.0");
      connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      out = connection.openOutputStream();
      out.write(query.toString().getBytes());
      in = connection.openDataInputStream();
      int i;
      // Each byte becomes one char with no charset decoding.
      while ((i = in.read()) != -1)
      {
        response.append((char)i);
        lastStatus = 512;
      }
    }
    catch (Throwable t) {
      lastStatus = 256;
    }
    // Each resource is closed in its own try, so one failing close does not skip the others.
    try
    {
      if (in != null) in.close();
    }
    catch (Throwable t) {}
    try
    {
      if (out != null) out.close();
    }
    catch (Throwable t) {}
    try
    {
      if (connection != null) connection.close();
    }
    catch (Throwable t) {}
    return response;
  }
  
  private static StringBuffer fetchGet(StringBuffer query)
  {
    lastStatus = 0;
    StringBuffer response = new StringBuffer();
    InputStream in = null;
    Connection connection = null;
    try
    {
      // Turns the caller's buffer into the full URL: serverUrl, then '?', then the query.
      query.insert(0, '?');
      query.insert(0, serverUrl);
      InputConnection input = (InputConnection)Connector.open(query.toString().trim(), Connector.READ, true);
      connection = input;
      in = input.openInputStream();
      int i;
      while ((i = in.read()) != -1)
      {
        response.append((char)i);
        lastStatus = 512;
      }
    }
    catch (Throwable t)
    {
      lastStatus = 256;
    }
    try
    {
      if (in != null) in.close();
    }
    catch (Throwable t) {}
    try
    {
      if (connection != null) connection.close();
    }
    catch (Throwable t) {}
    return response;
  }
  
  private static String[] splitLines(StringBuffer sb)
  {
    if (sb.length() == 0) return null;
    return splitBuffer(sb, "\n");
  }
  
  public static String[] splitTabs(String text)
  {
    return splitTokens(text, "\t");
  }
  
  private static String[] splitBuffer(StringBuffer buffer, String separators)
  {
    return splitTokens(buffer.toString(), separators);
  }
  
  /**
   * Runs of separators count as one and empty tokens are dropped, so a, tab, tab, b, tab yields
   * just a and b; text made only of separators gives an empty array.
   */
  private static String[] splitTokens(String text, String separators)
  {
    StringBuffer token = new StringBuffer();
    Vector tokens = new Vector();
    char[] chars = text.toCharArray();
    for (int i = 0; i < chars.length; i++) if (separators.indexOf(chars[i]) != -1)
      {
        if (token.length() > 0)
        {
          tokens.addElement(token.toString());
          token.setLength(0);
        }
      }
      else
      {
        token.append(chars[i]);
      }
    if (token.length() > 0) tokens.addElement(token.toString());
    String[] parts = new String[tokens.size()];
    for (int j = 0; j < parts.length; j++) parts[j] = ((String)tokens.elementAt(j));
    return parts;
  }
}
