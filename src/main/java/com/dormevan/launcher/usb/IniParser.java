/*
 * Reads an INI-style file line by line into named sections of key/value pairs, keeping file order
 * in linked maps. The File constructor parses at once, and getSection then returns a section by
 * its bracketed name, or null. A read error is printed and keeps whatever was parsed up to that
 * point.
 */
package com.dormevan.launcher.usb;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class IniParser {

    private String title = null;
    private String encoding = "UTF-8";
    /**
     * A later header with the same name replaces the earlier section, so only the last one is
     * reachable.
     */
    private Map<String, Section> sections = new LinkedHashMap<>();
    private File file = null;

    public IniParser() {
    }

    public IniParser(File file) {
        this.file = file;
        loadFile(file);
    }

    public Section getSection(String sectionName) {
        return sections.get(sectionName);
    }

    private void loadFile(File file) {
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            parseLines(reader);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void parseLines(BufferedReader reader) {
        Section section = null;
        // A header must fill the whole line, from "[" to "]" with no surrounding spaces;
        // [PackageName] gives the name PackageName.
        Pattern sectionPattern = Pattern.compile("^\\[.*\\]$");
        try {
            String line = reader.readLine();
            while (line != null) {
                if (sectionPattern.matcher(line).matches()) {
                    String header = line.trim();
                    section = new Section();
                    section.name = header.substring(1, header.length() - 1);
                    sections.put(section.name, section);
                } else {
                    // Splitting on every "=" means only lines with exactly one "=" yield a pair:
                    // "a = b" gives key a and value b. The lines "key=", "a=b=c", blank lines and
                    // comments are dropped.
                    String[] split = line.split("=");
                    // key=value lines before the first section header have no section to go into
                    if (split.length == 2 && section != null) {
                        section.put(split[0].trim(), split[1].trim());
                    }
                }

                line = reader.readLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public class Section {
        private String name;
        private Map<String, Object> values = new LinkedHashMap<>();

        /**
         * The parser only stores trimmed strings, so callers can cast get results to String.
         */
        public void put(String key, Object value) {
            values.put(key, value);
        }

        public Object get(String key) {
            return values.get(key);
        }
    }


}
