/*
 * Holds the declarative description of one CRUD screen: list texts, endpoint, sync entities,
 * flags, an optional load transform and an ordered list of field specs. Chained setters return the
 * config so a screen is declared in one expression, while field builders append a Spec to specs
 * and return it so that field's options can be chained. CrudListFragment reads the list-side
 * settings and endpoint; CrudFormFragment walks specs in order to build the form and uses endpoint
 * and detail for GET, POST and PUT. All fields are public and mutable, so whatever a caller
 * changes after building is what the fragments see.
 */
package br.com.norrivel.ui.crud;

import br.com.norrivel.core.Icons;
import br.com.norrivel.core.Json;
import br.com.norrivel.ui.base.Opt;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Configuração declarativa de um cadastro genérico (CRUD). Um cadastro = uma
 * configuração de lista + uma de formulário + as chamadas na API.
 */
public class CrudConfig {

    /** Tipos de campo reconhecidos. */
    public static final int TEXTO = 1, TEXTO_LONGO = 2, INTEIRO = 3, VALOR = 4,
            DATA = 5, DATA_HORA = 6, SELECAO = 7, ALTERNAR = 8, EMAIL = 10, TELEFONE = 11;

    /** Texto gerado a partir do item (rótulo/subtítulo/valor da linha). */
    public interface Text {
        /**
         * Computes one display string from a list item; used for the row title, subtitle and
         * right-hand value.
         */
        String of(JsonObject item);
    }

    /** Transformação aplicada ao item carregado, antes do preenchimento do formulário. */
    public interface Transform {
        /**
         * Mutates the loaded item in place; the form calls it before fill, so it can add keys the
         * fields expect.
         */
        void apply(JsonObject item);
    }

    /**
     * Identifies the screen; the fragments pass it in their arguments and rebuild the config from
     * it through Configs.get.
     */
    public final String key;
    /**
     * endpoint must end with "/" because detail appends the id and another slash directly.
     */
    public String title, singular, endpoint, glyph = Icons.LIST;
    /**
     * Any of these may stay null: the list then uses the item's "id" as title and shows no
     * subtitle or value.
     */
    public Text titleText, subtitleText, valueText;
    /**
     * Empty by default; sync replaces the whole set rather than adding to it.
     */
    public Set<String> sync = Collections.emptySet();
    /**
     * Default to true and gate the list's create button, tap-to-edit and the edit and delete
     * actions.
     */
    public boolean canCreate = true, canEdit = true, canDelete = true;
    /**
     * searchable false hides the list's header; reorderable adds the move up and down actions.
     */
    public boolean searchable = true, reorderable;
    public Transform onLoad;
    public String deleteMessage = "Deseja excluir este registro?";
    /**
     * Kept in declaration order, which is the order fields appear on the form.
     */
    public final List<Spec> specs = new ArrayList<>();

    public CrudConfig(String key, String title, String singular, String endpoint) {
        this.key = key;
        this.title = title;
        this.singular = singular;
        this.endpoint = endpoint;
    }

    public CrudConfig glyph(String g) {
        glyph = g;
        return this;
    }

    public CrudConfig title(String field) {
        // Captures the field name in a lambda, so the title is read from each item when its row is
        // bound.
        titleText = o -> Json.str(o, field);
        return this;
    }

    public CrudConfig title(Text t) {
        titleText = t;
        return this;
    }

    public CrudConfig subtitle(Text t) {
        subtitleText = t;
        return this;
    }

    public CrudConfig value(Text t) {
        valueText = t;
        return this;
    }

    public CrudConfig sync(String... e) {
        // Replaces any earlier set; duplicate names collapse into one entry.
        sync = new HashSet<>(Arrays.asList(e));
        return this;
    }

    public CrudConfig noSearch() {
        searchable = false;
        return this;
    }

    public CrudConfig reorderable() {
        reorderable = true;
        return this;
    }

    public CrudConfig onLoad(Transform t) {
        onLoad = t;
        return this;
    }

    public CrudConfig deleteMessage(String m) {
        deleteMessage = m;
        return this;
    }

    // Construtores de campos.
    public Spec text(String k, String l) {
        // Each builder appends a new Spec with its type code and returns it for chaining, so
        // calling one twice with the same key adds two fields.
        return add(new Spec(k, l, TEXTO));
    }

    public Spec multiline(String k, String l) {
        return add(new Spec(k, l, TEXTO_LONGO));
    }

    public Spec integer(String k, String l) {
        return add(new Spec(k, l, INTEIRO));
    }

    public Spec decimal(String k, String l) {
        return add(new Spec(k, l, VALOR));
    }

    public Spec date(String k, String l) {
        return add(new Spec(k, l, DATA));
    }

    public Spec dateTime(String k, String l) {
        return add(new Spec(k, l, DATA_HORA));
    }

    public Spec email(String k, String l) {
        return add(new Spec(k, l, EMAIL));
    }

    public Spec phone(String k, String l) {
        return add(new Spec(k, l, TELEFONE));
    }

    public Spec select(String k, String l) {
        return add(new Spec(k, l, SELECAO));
    }

    public Spec toggle(String k, String l) {
        return add(new Spec(k, l, ALTERNAR));
    }

    private Spec add(Spec s) {
        specs.add(s);
        return s;
    }

    /**
     * Builds the per-record path, e.g. endpoint "projetos/" and id "7" give "projetos/7/".
     */
    public String detail(String id) {
        return endpoint + id + "/";
    }

    /** Especificação de um campo do formulário. */
    public static class Spec {
        /**
         * The key names the JSON property the field reads and writes; type is one of the
         * CrudConfig type codes.
         */
        public final String key, label;
        public final int type;
        public boolean required;
        public String source, helper;
        public boolean createOnly;
        public List<Opt> options;
        /**
         * Stored values for ALTERNAR fields when on and off, unless overridden by values.
         */
        public String on = "SIM", off = "NÃO";
        /**
         * remoteValue and remoteLabel name the keys used for option value and label, shared by
         * remote and meta; whichever of the two is called last sets them.
         */
        public String remotePath, remoteValue, remoteLabel; // SELECAO remota
        public String metaKey;                              // SELECAO com /meta/

        /**
         * Package-private, so fields are created only through the config's builder methods and
         * always land in its specs.
         */
        Spec(String key, String label, int type) {
            this.key = key;
            this.label = label;
            this.type = type;
        }

        public Spec required() {
            required = true;
            return this;
        }

        public Spec createOnly() {
            createOnly = true;
            return this;
        }

        public Spec helper(String h) {
            helper = h;
            return this;
        }

        public Spec source(String s) {
            source = s;
            return this;
        }

        public Spec options(List<Opt> o) {
            options = o;
            return this;
        }

        public Spec values(String on, String off) {
            this.on = on;
            this.off = off;
            return this;
        }

        /**
         * Marks a select whose options the form fetches from path when it is built, reading the
         * response's "results" list.
         */
        public Spec remote(String path, String valueKey, String labelKey) {
            remotePath = path;
            remoteValue = valueKey;
            remoteLabel = labelKey;
            return this;
        }

        /**
         * Marks a select whose options come from the list named key in the /meta/ data, without
         * its own request.
         */
        public Spec meta(String key, String valueKey, String labelKey) {
            metaKey = key;
            remoteValue = valueKey;
            remoteLabel = labelKey;
            return this;
        }
    }
}
