/*
 * Turns command-line arguments into one call on an OnestClient built for the area named first,
 * printing the JSON reply of an upload. Any failure, including a usage error, becomes one stderr
 * line and exit status 1.
 */
import com.cylalix.onest.client.OnestClient;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Runs one job of OnestClient for an area:
 * AREA put FILE | AREA multi FILE [BLOCKS] | AREA get FILEID OUTFILE | AREA delete FILEID
 */
public class Example {
    private static final String USAGE =
            "usage: AREA put FILE | AREA multi FILE [BLOCKS] | AREA get FILEID OUTFILE | AREA delete FILEID";

    public static void main(String[] args) {
        try {
            // Every verb needs AREA, the verb and at least one operand, so fewer than three
            // arguments is a usage error before any client is built.
            if (args.length < 3) {
                throw new IllegalArgumentException(USAGE);
            }

            String verb = args[1];
            OnestClient client = new OnestClient(args[0]);

            if (verb.equals("put")) {
                System.out.println(client.putObject(new File(args[2])));
            } else if (verb.equals("multi") && args.length > 3) {
                // A BLOCKS value that is not a number makes parseInt throw, and that is reported
                // like any other failure.
                System.out.println(client.multiUpload(new File(args[2]), Integer.parseInt(args[3])));
            } else if (verb.equals("multi")) {
                System.out.println(client.multiUpload(new File(args[2])));
            } else if (verb.equals("get") && args.length > 3) {
                // get needs the output file as a fourth argument; with only three arguments it
                // falls through to the usage error.
                client.getObject(args[2], new FileOutputStream(args[3]));
            } else if (verb.equals("delete")) {
                client.deleteObject(args[2]);
            } else {
                throw new IllegalArgumentException(USAGE);
            }
        } catch (Exception ex) {
            // When there is a cause, its message follows after " <= ", so a wrapped error shows
            // both messages.
            System.err.println(ex.getMessage() + (ex.getCause() == null ? "" : " <= " + ex.getCause().getMessage()));
            System.exit(1);
        }
    }
}
