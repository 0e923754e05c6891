/*
 * The formats SaveDialog offers; SaveImageHelper maps each to a compress format and a MIME type.
 */
package zennetro.croptrimimage.fragments.result.save;

public enum SaveType {
    PNG, JPG, WEBP
}
