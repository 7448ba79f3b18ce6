package thirdpatry.elvishew.xlog.printer.file.naming;

/**
 * STAND-IN: TODO
 */
public class ChangelessFileNameGenerator {
    public ChangelessFileNameGenerator(String fileName) {
    }
}
