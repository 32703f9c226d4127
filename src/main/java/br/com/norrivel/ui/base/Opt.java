package br.com.norrivel.ui.base;

import br.com.norrivel.core.Json;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** Label/value pair for choice lists. */
public class Opt {
  public final String value;
  public final String label;
  public String sub;
  public int indent;

  public Opt(String value, String label) {
    // Null value and label become empty strings, so label() can call equals on o.value without a
    // null check.
    this.value = value == null ? "" : value;
    this.label = label != null ? label : "";
  }

  public Opt sub(String s) {
    this.sub = s;
    return this;
  }

  /** Pairs like {"SC","Vendas","SL","Serviços"} -> [(SC,Vendas),(SL,Serviços)]. */
  public static List<Opt> of(String... pairs) {
    List<Opt> l = new ArrayList<>();
    // An unpaired last argument is ignored: three strings give one option.
    for (int i = 0; i + 1 < pairs.length; i += 2) l.add(new Opt(pairs[i], pairs[i + 1]));
    return l;
  }

  /** From a list of objects, mapping one key to value and the other to label. */
  public static List<Opt> from(List<JsonObject> items, String valueKey, String labelKey) {
    List<Opt> l = new ArrayList<>();
    for (JsonObject o : items) l.add(new Opt(Json.str(o, valueKey), Json.str(o, labelKey)));
    return l;
  }

  /** From meta-choices ({value,label} pairs). */
  public static List<Opt> choices(JsonObject meta, String key) {
    return from(Json.list(meta, key), "value", "label");
  }

  /** Label for a value in the list (falls back to the value itself). */
  public static String label(List<Opt> opts, String value) {
    if (opts != null) for (Opt o : opts) if (o.value.equals(value)) return o.label;
    // An unknown value is shown as itself, and null as an empty string.
    return value == null ? "" : value;
  }
}
