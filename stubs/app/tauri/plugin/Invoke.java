// Stand-in for Tauri's Invoke, which no registry here serves: one call of a command, with its JSON
// arguments, answered once through resolve or reject to the host that made it.
package app.tauri.plugin;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.BiConsumer;

public class Invoke {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    private final String args;
    /** Takes the result and a null error, or a null result and the error. */
    private final BiConsumer<JSObject, String> answer;

    public Invoke(String args, BiConsumer<JSObject, String> answer) {
        this.args = args;
        this.answer = answer;
    }

    /** Fields missing from the call keep the argument class's defaults. */
    public <T> T parseArgs(Class<T> type) {
        try {
            return MAPPER.readValue(args, type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        answer.accept(data, null);
    }

    public void reject(String message) {
        answer.accept(null, message);
    }
}
