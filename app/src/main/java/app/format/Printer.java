/*
 * Declares a printer's setters for options, renderer, tags and labels, plus no-argument calls such
 * as begin, end, flush and finish.
 */
package app.format;

import java.util.LinkedHashSet;
import java.util.Set;

public interface Printer {
    void setOptions(PrintOptions flags);

    void setRenderer(Renderer printer);

    void setTags(Set tags);

    void setLabels(LinkedHashSet labels);

    void reset();

    void flush();

    void finish();

    void setOpen();

    void setClose();

    void setIndent();

    Set getTags();

    void begin();

    void end();
}
