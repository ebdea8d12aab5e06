package melrofen.util;

// Xml only creates this as a field and calls no member of it.
public class EdiMbg {
}
