package thirdpatry.elvishew.xlog.printer.file.naming;

/**
 * Stand-in for the room SDK's changed copy of xlog's ChangelessFileNameGenerator: the real
 * {@link com.elvishew.xlog.printer.file.naming.ChangelessFileNameGenerator} of com.elvishew:xlog,
 * which always names the log file the same.
 */
public class ChangelessFileNameGenerator extends com.elvishew.xlog.printer.file.naming.ChangelessFileNameGenerator {
    public ChangelessFileNameGenerator(String fileName) {
        super(fileName);
    }
}
