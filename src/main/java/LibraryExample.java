import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * Example MIDlet (MIDlet-2) that uses the library part as a caller would: a CBC/PKCS7 round trip
 * over a block engine it hands in (once inside a ParametersWithRandom), a SHA-1 of a text, draws from the
 * holder's DigestRandom, a StringMap, PlatformUtil with the MIDlet's own descriptor, and
 * SplashCanvas showing the results over a return screen. The game itself uses none of these.
 */
public final class LibraryExample extends MIDlet implements CommandListener
{
	private final Command exitCommand = new Command("Exit", Command.EXIT, 1);

	/**
	 * A demonstration engine only: it XORs each 8-byte block with the key, which gives no secrecy.
	 * CLDC has no AES; a real caller hands in a real block cipher here (the tests use AES).
	 */
	static final class XorEngine implements BlockCipher
	{
		private byte[] key;

		public void init(boolean forEncryption, CipherParameters params)
		{
			// Assumes params is a ByteData of at least 8 bytes; "demo-key" is exactly 8.
			key = ((ByteData) params).data;
		}

		public String getAlgorithmName()
		{
			return "XOR";
		}

		public int getBlockSize()
		{
			return 8;
		}

		public int processBlock(byte[] in, int inOff, byte[] out, int outOff)
		{
			for (int i = 0; i < 8; i++)
			{
				// The same XOR both encrypts and decrypts.
				out[outOff + i] = (byte) (in[inOff + i] ^ key[i]);
			}
			return 8;
		}

		public void reset()
		{
		}
	}

	/**
	 * Encrypts or decrypts data in CBC mode with PKCS7 padding over the given engine.
	 */
	static byte[] cbc(BlockCipher engine, boolean encrypt, CipherParameters params, byte[] data)
			throws InvalidCipherTextException
	{
		CbcCipher cipher = new CbcCipher(new CbcBlockCipher(engine));
		cipher.init(encrypt, params);
		// Sized for the worst case; the real length from processBytes and doFinal is copied out
		// below.
		byte[] out = new byte[cipher.getOutputSize(data.length)];
		// doFinal carries on at length, finishing the last block and its padding.
		int length = cipher.processBytes(data, 0, data.length, out, 0);
		length += cipher.doFinal(out, length);
		byte[] result = new byte[length];
		System.arraycopy(out, 0, result, 0, length);
		return result;
	}

	static String hex(byte[] bytes)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bytes.length; i++)
		{
			// OR 0x100 forces three digits, so substring(1) keeps a leading zero: 0x0a gives
			// "10a", then "0a".
			sb.append(Integer.toHexString((bytes[i] & 0xff) | 0x100).substring(1));
		}
		return sb.toString();
	}

	static String sha1(String text)
	{
		Sha1Digest digest = new Sha1Digest();
		// getBytes uses the platform default encoding, so non-ASCII text may hash differently from
		// device to device.
		byte[] data = text.getBytes();
		digest.update(data, 0, data.length);
		byte[] out = new byte[Sha1Digest.getDigestLength()];
		digest.doFinal(out, 0);
		return hex(out);
	}

	protected void startApp()
	{
		StringBuffer message = new StringBuffer();

		String text = "Hello from the library example";
		// Key and IV are 8 bytes each, the block size of XorEngine.
		byte[] key = "demo-key".getBytes();
		byte[] iv = "demo-iv!".getBytes();
		ParametersWithIv params = new ParametersWithIv(new ByteData(key), iv);
		// The decryption hands the same parameters in a ParametersWithRandom, which makes its random source.
		ParametersWithRandom holder = new ParametersWithRandom();
		holder.parameters = params;
		try
		{
			// The 30-byte text pads to 32 bytes, which is four 8-byte blocks.
			byte[] encrypted = cbc(new XorEngine(), true, params, text.getBytes());
			String decrypted = new String(cbc(new XorEngine(), false, holder, encrypted));
			message.append("CBC/PKCS7: ").append(text.length()).append(" bytes in, ")
					.append(encrypted.length).append(" out, round trip ")
					.append(text.equals(decrypted) ? "ok" : "FAILED").append('|');
		} catch (InvalidCipherTextException e)
		{
			message.append("CBC/PKCS7 failed: ").append(e.getMessage()).append('|');
		}

		message.append("SHA-1(abc) = ").append(sha1("abc")).append('|');

		// The source is made lazily; later getRandom calls on holder return this same instance.
		DigestRandom random = holder.getRandom();
		message.append("DigestRandom: nextInt(100) = ").append(random.nextInt(100))
				.append(", nextLong() = ").append(random.nextLong()).append('|');

		StringMap settings = new StringMap();
		settings.put("language", "en");
		settings.put("sound", "on");
		// A second put under the same key; the get below shows which value is kept.
		settings.put("language", "fr");
		message.append("StringMap: language=").append(settings.get("language"))
				.append(", sound=").append(settings.get("sound")).append('|');

		// getAppProperty reads the MIDlet's descriptor attributes and returns null when one is
		// absent.
		boolean s60 = PlatformUtil.isS60Platform(new AppDescriptor()
		{
			public String getAttribute(String name)
			{
				return getAppProperty(name);
			}
		});
		message.append("sw_platform is S60: ").append(s60 ? "yes" : "no").append('|');

		Form results = new Form("Library example");
		// '|' separates the entries; the Form gets them as newlines, while the splash gets the raw
		// text.
		results.append(message.toString().replace('|', '\n'));
		results.addCommand(exitCommand);
		results.setCommandListener(this);

		// Added after the Form took its text, so only the splash shows this hint.
		message.append("|Press down to scroll this text, and the right soft key to go back.");
		SystemCommands.install(this, results, results);
		Display.getDisplay(this).setCurrent(new SplashCanvas(this, results, 2, message.toString()));
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
	}

	public void commandAction(Command c, Displayable d)
	{
		if (c == exitCommand)
		{
			notifyDestroyed();
		}
	}
}
