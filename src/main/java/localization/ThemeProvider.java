package localization;

/** The name some screens use for {@link Localizer}. */
public class ThemeProvider extends Localizer {
}
