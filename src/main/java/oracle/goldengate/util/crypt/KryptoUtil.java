package oracle.goldengate.util.crypt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.Charset;
import java.security.Key;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Scanner;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.swing.JOptionPane;

import oracle.goldengate.util.ConfigException;

import org.apache.commons.codec.binary.Base64;
import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * utility class for encrypting/decrypting strings using a key stored in a key file.
 *
 * It reads an input string (command line, console or GUI), encrypts or decrypts
 * that string and prints the result. If the key file does not exist, a new key
 * is generated and serialized to the key file.
 * Encrypted text is Base64 encoded (apache commons codec).
 *
 */

public class KryptoUtil {

    private static final Logger logger = LoggerFactory.getLogger(KryptoUtil.class);


    /** default key file name, overridable using '-keyfile' */
    private String defaultKeyFileName = "goldengate.key";




    /**
     * UTF-8 is a multibyte encoding for Unicode (arabic, latin, hebrew, et. al.)
     */
    private static final String ENCODING = Charset.forName("UTF-8").name();

    /**
     * When left null, getKeyFile falls back to defaultKeyFileName.
     */
    @Option(name = "-keyfile", usage = "filename for storing key", metaVar = "<filename>")
    private String keyFilename = null;



    private File keyFile = null;

    protected enum Transform {
        TripleDES("DESEDE"),
        DES("DES/ECB/PKCS5Padding");

        /* fields */
        private final String transform;
        private final String algorithm;

        /* constructors */
        Transform(String t) {
            this.transform = t;
            // The algorithm is the part before the first '/': "DES/ECB/PKCS5Padding" has its slash
            // at index 3, giving "DES", while "DESEDE" has none (-1), so the whole string is used.
            int last = transform.indexOf("/");
            last = (last > 0) ? last : transform.length();
            this.algorithm = transform.substring(0, last);
        }

        /* getters */
        public String getTransform() {
            return transform;
        }

        public String getName() {
            // This returns the constant name, e.g. "TripleDES", not the algorithm or transform
            // string.
            return toString();
        }

        public String getAlgorithm() {
            return algorithm;
        }

    }

    //: TODO: test other providers to see what algorithms available, eg. Bouncy Castle, etc.
    private Transform transform = Transform.TripleDES;

    @Option(name = "-gui", usage = "use GUI for input/output")
    private boolean useGui = false;

    @Option(name = "-console", usage = "use console for input/output")
    private boolean useConsole = false;

    /* default input: string (command line) */
    private UserInterface inputType = UserInterface.STRING;

    @Option(name = "-encrypt", usage = "perform encryption on the given text (the default).")
    private boolean doEncrypt = false;

    @Option(name = "-decrypt", usage = "perform decryption with the given text")
    private boolean doDecrypt = false;

    private CryptOption selectedAction = null;

    /* one reader for all console questions, so that none loses the lines another has read ahead */
    private final Scanner consoleIn = new Scanner(System.in);

    @Argument(usage = "the string to encrypt/decrypt")
    private String input;

    /**
     * if false, use apache commons codec (for Base64)
     */
    private boolean useSunEncoder = false;


    protected Transform getTransform() {
        return transform;
    }

    @Option(name = "-transform", usage = "encryption transformation to use, default is TripleDES",
                                 metaVar = "[transform]")
    public void setTransform(String t) {
        logger.debug("setting transformation: " + t);
        // valueOf takes the enum constant names "TripleDES" or "DES", case-sensitive, and not the
        // transform strings; any other value throws IllegalArgumentException.
        transform = Transform.valueOf(t);
    }

    protected enum CryptOption  {
        ENCRYPT("Encrypt", Cipher.ENCRYPT_MODE),
        DECRYPT("Decrypt", Cipher.DECRYPT_MODE);

        private String name;
        private int cipherMode;

        CryptOption(String s, int m) {
            name = s;
            cipherMode = m;
        }

        /* use display name as text */
        @Override
        public String toString()    {
            // JOptionPane lists the options by this text, and the prompts use it, e.g. "Enter
            // value to Encrypt: ".
            return name;
        }

        private int getCipherMode() {
            return cipherMode;
        }
    }

    protected enum UserInterface     {
        GUI,
        CONSOLE,
        FILE,
        STRING;
    }

    /**
     * default constructor
     *
     * @throws Exception
     */
    public KryptoUtil() throws Exception {
    }


    /**
     * set key file name
     *
     * @param f
     */
    public void setKeyFilename(String f) {
        this.keyFilename = f;
    }


    /**
     * get key file
     *
     * @return
     */
    public synchronized File getKeyFile() {
        if (keyFile == null) {
            // The file is resolved once and cached, so setKeyFilename or -keyfile has no effect
            // after the first call.
            keyFile = new File((keyFilename != null) ? keyFilename : defaultKeyFileName);
        }
        return keyFile;
    }

    /**
     * args:
     * [-keyfile key-filename]
     * [-encrypt -decrypt]   (encrypt is default)
     * [GUI | CONSOLE]   (string is default)
     * <input>
     */
    private void parseArgs(String[] args) {
        final CmdLineParser parser = new CmdLineParser(this);
        try {
            parser.parseArgument(args);
        } catch (CmdLineException e) {
            // got an invalid argument, let user know and fail
            final int start = e.getMessage().indexOf('"') + 1;
            final int end = e.getMessage().lastIndexOf('"');
            final String wrongArgument = (end >= start) ? e.getMessage().substring(start, end) : e.getMessage();
            System.err.println("Unknown argument: " + wrongArgument);

            parser.printUsage(System.err);
            System.err.println();
            // The exception propagates out of runMain and main, ending the run after usage has
            // been printed.
            throw new ConfigException(e);   /* for main */
        }
        // If both -gui and -console are given, the GUI wins.
        if (useGui) {
            inputType = UserInterface.GUI;
        } else if (useConsole) {
            inputType = UserInterface.CONSOLE;
        }
        //TODO: if nothing there, read from stdin instead, as long as connected.
        System.out.println("default argument: " + input);

        /* check for encrypt first, so that default is that */
        if (doEncrypt) {
            selectedAction = CryptOption.ENCRYPT;
        } else if (doDecrypt) {
            selectedAction = CryptOption.DECRYPT;
        } else if (inputType == UserInterface.STRING) {
            /* default to encrypt; the console and the GUI ask for the action */
            selectedAction = CryptOption.ENCRYPT;
            System.out.println("no option given for encryption/decryption; using default encryption.");
        }
    }

    /**
     * choose from GUI, asking until an option is selected
     */
    protected void setOptionFromGUI() {
        // A cancelled or closed dialog returns null, so the dialog is shown again; an action must
        // be picked to leave.
        do {
            selectedAction = (CryptOption) JOptionPane.showInputDialog(
                    null,
                    "Select:",
                    "3DES",
                    JOptionPane.QUESTION_MESSAGE,
                    null,
                    CryptOption.values(),
                    CryptOption.ENCRYPT);
        } while (selectedAction == null);
    }


    /**
     *
     * prompt can be used to indicate what type of input is to be received,
     * eg. encrypted text to decrypt, or we want the data to keep.
     *
     * @return
     * @throws IOException
     */
    protected String getTextFromConsole(String prompt) throws IOException {
        String inputStr = null;
        boolean keepAsking = true;
        while (keepAsking && (inputStr == null)) {
            System.out.println("Type 'q' or press return to quit. ");
            System.out.print(prompt);
            inputStr = consoleIn.nextLine();
            // Only an exact "" or "q" quits here; unlike setOptionFromConsole, the line is not
            // trimmed, so " q" is taken as text.
            if (("".equals(inputStr)) || ("q".equals(inputStr))) {
                return null;    /* quit: no text to work on */
            }
            System.out.println("\n\n Text: " + inputStr + "\n");
        }
        return inputStr;
    }


    /**
     * used when console used for input
     *
     * @throws IOException
     */
    protected void setOptionFromConsole() throws IOException {
        String inputStr = null;
        while (selectedAction == null) {
            System.out.println("Type 'q' or press return to quit. ");
            System.out.print("Enter 'e' to encrypt, 'd' to decrypt: ");
            // At the end of standard input this yields null, which ends the loop instead of
            // letting nextLine throw.
            inputStr = consoleIn.hasNextLine() ? consoleIn.nextLine() : null;
            System.out.println("   => text entered: '" + inputStr + "'\n");
            if ((inputStr == null) || ("".equals(inputStr.trim())) || ("q".equals(inputStr.trim()))) {
                break;
            } else {
                // Matching is case-sensitive on the untrimmed line. A line starting with neither
                // letter leaves selectedAction null, prints "null" and asks again.
                if (inputStr.startsWith("e")) {
                    selectedAction = CryptOption.ENCRYPT;
                } else if (inputStr.startsWith("d")) {
                    selectedAction = CryptOption.DECRYPT;
                }
                System.out.println("\n\n Option selected: " + selectedAction + "\n");
            }
        }
    }


    /** diagnostic */
    protected static void showProviders() {
        Provider[] providers = Security.getProviders();
        System.out.println("Security providers: ");
        for (Provider p : providers) {
            System.out.println("    provider: " + p);
        }
    }

    /**
     * Add the given provider, showing the provider list before and after
     *
     * @param provider to add
     * @throws Exception
     */
    public static void updateProvider(Provider provider) throws Exception {
        System.out.println("======Original provider list: ");
        showProviders();
        logger.info("adding provider: " + provider);
        Security.addProvider(provider);   /* will be added last in the list */
        System.out.println("======Updated provider list: ");
        showProviders();
    }


    /**
     * get key used in cipher transform (DES or 3DES);
     * generates and saves a new key if the key file does not exist.
     *
     * @return
     * @throws Exception
     */
    private Key loadKey() throws Exception {
        Key key = null;
        System.out.println("Loading key...");
        // try-with-resources closes both streams. Only FileNotFoundException leads to a new key.
        // That includes a path that exists but cannot be opened for reading. Other I/O or
        // ClassNotFoundException errors propagate.
        try (FileInputStream fin = new FileInputStream(getKeyFile()); ObjectInputStream in = new ObjectInputStream(fin)) {
            key = (Key) in.readObject();
            System.out.println("read key from existing file (" + getKeyFile().getAbsolutePath() + "), key=" + key);
        } catch (FileNotFoundException fnfe) {
            // The key is generated for the algorithm of the current transform. The file then keeps
            // that key, and later runs read it whatever -transform they select.
            KeyGenerator generator = KeyGenerator.getInstance(transform.getAlgorithm());
            generator.init(new SecureRandom());
            key = generator.generateKey();
            System.out.println(" => generated key: " + key);
            System.out.println("         encoded : (length=)" + (new String(key.getEncoded())).length());
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(getKeyFile()));
            out.writeObject(key);
            out.close();
            System.out.println("created key file (" + getKeyFile().getAbsolutePath() + "), key=" + key);
        }
        return key;
    }



     /**
     * gather indication of source text from user
     *
     * @return text to perform operation on, either entered from GUI or console.
     * @throws Exception
     */
    private String getInput() throws Exception {
        String text = null;
        switch (inputType) {
            case CONSOLE: {
                //TODO: specific method for this based on option ..
                setOptionFromConsole();
                // A null action means the user quit at the question, so no text is requested and
                // runMain returns null.
                if (selectedAction != null) {   /* null: quit at the question */
                    text = getTextFromConsole( "Enter value to " + selectedAction + ": ");
                }
                break;
            }

            case GUI: {
                // The dialog asks for the action only when no -encrypt or -decrypt flag set it.
                if (selectedAction == null) {
                    setOptionFromGUI();
                }
                // Cancelling this dialog returns null, which runMain treats as quit.
                text = JOptionPane.showInputDialog("Enter value to  " + selectedAction + ": ");
                break;
            }

            case STRING:
            default: {
                text = input;
                break;
            }
        }
        return text;
    }


    /**
     * optional main method for supplying main args
     *
     * @param args see parseArgs doc.
     */
    public String runMain(String[] args) throws Exception {
        String res = null;
        parseArgs(args);
        /* the input comes first: at the console or in the GUI it also chooses the action */
        String text = getInput();
        // A null text (quit or cancel) gives a null result, which main prints as "result: null".
        if (text == null) {
            return res;     /* quit */
        }
        if (selectedAction == CryptOption.ENCRYPT) {
            res = encrypt(text);
        } else if (selectedAction == CryptOption.DECRYPT)  {
            res = decrypt(text);
        }
        return res;
    }


    /**
     * decrypt a Base64 encoded string using the current transform
     *
     * @param text  encrypted string
     * @return
     * @throws Exception
     */
    public String decrypt(String text)  throws Exception {
        System.out.println("==== do decrypt, str=" + text);
        // Decryption only succeeds with the same key file and transform that produced the
        // ciphertext.
        Cipher cipher = Cipher.getInstance(transform.getTransform());
        Key key = loadKey();
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] raw = null;
        if (!useSunEncoder) {
            Base64 decoder = new Base64();
            // The Base64 text is turned into bytes and decoded back to the raw cipher output that
            // encrypt produced.
            raw = decoder.decode(text.getBytes(ENCODING));
        }

        byte[] stringBytes = cipher.doFinal(raw);
        // UTF-8 here mirrors the getBytes(ENCODING) in encrypt, so non-ASCII text round-trips.
        String result = new String(stringBytes, ENCODING);
        System.out.println("base64 text=" + text);
        System.out.println("raw=" + raw.length + " bytes)");
        System.out.println("result=" + result);

        //: DEBUG
        if (inputType == UserInterface.GUI) {
            JOptionPane.showMessageDialog(null,"Encrypted text: " + text + "\n"
                    + "Key length (3DES) [byte]: " + key.getEncoded().length + "\n"
                    + "Key (3DES) [RAW]: " + key.getEncoded() + "\n"
                    + "Clear text: " + result);
        }
        System.out.println("Clear text: " + result);
        return result;
    }

    /**
     * encrypt a string using the current transform, returning it Base64 encoded
     *
     * @param text
     * @return
     * @throws Exception
     */
    public String encrypt(String text) throws Exception {
        System.out.println("==== do encrypt, str=" + text);
        String base64_result = null;
        Key key = loadKey();
        Cipher cipher = Cipher.getInstance(transform.getTransform());
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] stringBytes = text.getBytes(ENCODING);
        byte[] raw = cipher.doFinal(stringBytes);   //  (warning: do not change between encrypt and decrypt)
        if (!useSunEncoder) {
            Base64 encoder = new Base64();
            byte[] base64_bytes = encoder.encode(raw);
            // Base64 output is plain ASCII, so decoding it with the platform charset gives the
            // same string on any ASCII-compatible default.
            base64_result = new String(base64_bytes);
        }
        return base64_result;
    }



    /**
     * main
     * @param args see parseArgs()  (eg. args4j)
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {
        KryptoUtil k = new KryptoUtil();
        String s = k.runMain(args);
        System.out.println("result: " + s);
    }
}
