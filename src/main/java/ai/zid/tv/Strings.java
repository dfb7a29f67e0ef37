/*
 * Translates fixed English UI strings into the device's current language and supplies a matching
 * long date pattern. Callers pass the English text itself to t. It finds that text's position in
 * the English table and returns the string at the same position in an overlay chosen from the
 * default locale, falling back to the English argument whenever a step fails. The overlay map is
 * filled once in the static initializer and only read afterwards. Each lookup reads the locale at
 * call time, so a locale change needs no reset. Format strings such as "Replace %s" come back with
 * their placeholder still in place for the caller to fill.
 */
package ai.zid.tv;

import android.text.format.DateFormat;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Tiny string catalogue. English base; per-language overlays, picked by locale at runtime. */
final class Strings {
    /**
     * Every member is static; the private constructor keeps the class from being instantiated.
     */
    private Strings() {}

    /**
     * Returns only the language code of the current default locale, e.g. "de" for a German-Austria
     * locale, ignoring country and script; datePattern compares it with "en".
     */
    static String lang() {
        return Locale.getDefault().getLanguage();
    }

    // Index-keyed: the i-th string of every overlay corresponds to EN[i].
    private static final String[] EN = {
            "Settings",
            "Add app",
            "Network",
            "Offline",
            "Sound",
            "Picture",
            "Move",
            "Replace",
            "Remove from home",
            "Uninstall",                                          // 9
            "App info",                                           // 10
            "Use the arrows to move it, then press OK",           // 11
            "Every app is already here",                          // 12
            "Add an app",                                         // 13
            "Replace %s",                                         // 14
            "Wallpaper",                                          // 15
            "TV settings",                                        // 16
            "Brightness",                                         // 17
            "Rename",                                             // 18
            "Show hidden inputs",                                 // 19
            "TV",                                                 // 20
            "Laptop",                                             // 21
            "PC",                                                 // 22
            "Blu-ray",                                            // 23
            "Soundbar",                                           // 24
            "Type a name…",                                       // 25
    };

    /**
     * Keys are either a bare language code or a language-country tag. t tries the language-country
     * tag first and then the bare code, so a region key such as "zh-TW" is only needed where a
     * region must differ from its language's default.
     */
    private static final Map<String, String[]> LANGS = new HashMap<>();
    static {
        // Each overlay must list its strings in exactly the order of EN. A missing or extra entry
        // shifts every later translation onto the wrong English key, while an array that is too
        // short makes the trailing keys fall back to English.
        LANGS.put("es", new String[]{
                "Ajustes", "Añadir app", "Red", "Sin conexión", "Sonido",
                "Imagen", "Mover", "Reemplazar", "Quitar del inicio", "Desinstalar",
                "Info. de la app", "Usa las flechas para moverla y pulsa OK",
                "Todas las apps ya están aquí", "Añadir una app", "Reemplazar %s",
                "Fondo de pantalla", "Ajustes de la TV", "Brillo", "Renombrar",
                "Mostrar entradas ocultas", "TV", "Portátil", "PC", "Blu-ray",
                "Barra de sonido", "Escribe un nombre…"});
        LANGS.put("ar", new String[]{
                "الإعدادات", "إضافة تطبيق", "الشبكة", "غير متصل", "الصوت",
                "الصورة", "نقل", "استبدال", "إزالة من الشاشة الرئيسية", "إلغاء التثبيت",
                "معلومات التطبيق", "استخدم الأسهم لنقله، ثم اضغط OK",
                "كل التطبيقات موجودة هنا", "إضافة تطبيق", "استبدال %s",
                "الخلفية", "إعدادات التلفزيون", "السطوع", "إعادة التسمية",
                "إظهار المدخلات المخفية", "تلفزيون", "حاسوب محمول", "حاسوب",
                "بلو راي", "مكبر صوت شريطي", "اكتب اسمًا…"});
        LANGS.put("hi", new String[]{
                "सेटिंग्स", "ऐप जोड़ें", "नेटवर्क", "ऑफ़लाइन", "ध्वनि",
                "चित्र", "ले जाएँ", "बदलें", "होम से हटाएँ", "अनइंस्टॉल करें",
                "ऐप की जानकारी", "तीर से खिसकाएँ, फिर OK दबाएँ",
                "सभी ऐप पहले से यहाँ हैं", "ऐप जोड़ें", "%s बदलें",
                "वॉलपेपर", "टीवी सेटिंग्स", "चमक", "नाम बदलें",
                "छिपे हुए इनपुट दिखाएँ", "टीवी", "लैपटॉप", "पीसी",
                "ब्लू-रे", "साउंडबार", "नाम लिखें…"});
        LANGS.put("pt", new String[]{
                "Configurações", "Adicionar app", "Rede", "Sem conexão", "Som",
                "Imagem", "Mover", "Substituir", "Remover do início", "Desinstalar",
                "Informações do app", "Use as setas para mover e depois aperte OK",
                "Todos os apps já estão aqui", "Adicionar um app", "Substituir %s",
                "Plano de fundo", "Configurações da TV", "Brilho", "Renomear",
                "Mostrar entradas ocultas", "TV", "Notebook", "PC", "Blu-ray",
                "Barra de som", "Digite um nome…"});
        LANGS.put("ru", new String[]{
                "Настройки", "Добавить", "Сеть", "Нет сети", "Звук",
                "Изображение", "Переместить", "Заменить", "Убрать с главного экрана",
                "Удалить", "О приложении", "Перемещайте стрелками, затем нажмите OK",
                "Все приложения уже здесь", "Добавить приложение", "Заменить %s",
                "Обои", "Настройки телевизора", "Яркость", "Переименовать",
                "Показать скрытые входы", "Телевизор", "Ноутбук", "ПК", "Blu-ray",
                "Саундбар", "Введите название…"});
        LANGS.put("tr", new String[]{
                "Ayarlar", "Uygulama ekle", "Ağ", "Çevrimdışı", "Ses",
                "Görüntü", "Taşı", "Değiştir", "Ana ekrandan kaldır", "Kaldır",
                "Uygulama bilgisi", "Ok tuşlarıyla taşıyın, sonra OK'e basın",
                "Tüm uygulamalar zaten burada", "Uygulama ekle", "Değiştir: %s",
                "Duvar kağıdı", "TV ayarları", "Parlaklık", "Yeniden adlandır",
                "Gizli girişleri göster", "TV", "Dizüstü bilgisayar", "PC", "Blu-ray",
                "Soundbar", "Bir ad yazın…"});
        LANGS.put("id", new String[]{
                "Setelan", "Tambah aplikasi", "Jaringan", "Offline", "Suara",
                "Gambar", "Pindahkan", "Ganti", "Hapus dari beranda", "Uninstal",
                "Info aplikasi", "Gunakan tombol panah untuk memindahkan, lalu tekan OK",
                "Semua aplikasi sudah ada di sini", "Tambah aplikasi", "Ganti %s",
                "Wallpaper", "Setelan TV", "Kecerahan", "Ubah nama",
                "Tampilkan input tersembunyi", "TV", "Laptop", "PC", "Blu-ray",
                "Soundbar", "Ketik nama…"});
        // Java's Locale reports Indonesian with the legacy code "in", so the same array is
        // registered under both codes; the two keys share one array object.
        LANGS.put("in", LANGS.get("id"));
        LANGS.put("fr", new String[]{
                "Paramètres", "Ajouter une app", "Réseau", "Hors ligne", "Son",
                "Image", "Déplacer", "Remplacer", "Retirer de l'accueil", "Désinstaller",
                "Infos sur l'app", "Utilisez les flèches pour la déplacer, puis appuyez sur OK",
                "Toutes les apps sont déjà là", "Ajouter une app", "Remplacer %s",
                "Fond d'écran", "Paramètres du téléviseur", "Luminosité", "Renommer",
                "Afficher les entrées masquées", "TV", "Ordinateur portable", "PC",
                "Blu-ray", "Barre de son", "Saisir un nom…"});
        LANGS.put("de", new String[]{
                "Einstellungen", "App hinzufügen", "Netzwerk", "Offline", "Ton",
                "Bild", "Verschieben", "Ersetzen", "Vom Startbildschirm entfernen",
                "Deinstallieren", "App-Info", "Mit den Pfeiltasten verschieben, dann OK drücken",
                "Alle Apps sind schon da", "App hinzufügen", "%s ersetzen",
                "Hintergrund", "TV-Einstellungen", "Helligkeit", "Umbenennen",
                "Ausgeblendete Eingänge anzeigen", "TV", "Laptop", "PC",
                "Blu-ray", "Soundbar", "Namen eingeben…"});
        LANGS.put("it", new String[]{
                "Impostazioni", "Aggiungi app", "Rete", "Offline", "Audio",
                "Immagine", "Sposta", "Sostituisci", "Rimuovi dalla home", "Disinstalla",
                "Info app", "Usa le frecce per spostarla, poi premi OK",
                "Tutte le app sono già qui", "Aggiungi un'app", "Sostituisci %s",
                "Sfondo", "Impostazioni TV", "Luminosità", "Rinomina",
                "Mostra ingressi nascosti", "TV", "Portatile", "PC", "Blu-ray",
                "Soundbar", "Digita un nome…"});
        LANGS.put("ja", new String[]{
                "設定", "アプリを追加", "ネットワーク", "オフライン", "サウンド",
                "画像", "移動", "置き換え", "ホームから削除", "アンインストール",
                "アプリ情報", "矢印キーで移動して、OK を押してください",
                "すべてのアプリが追加済みです", "アプリを追加", "%s を置き換え",
                "壁紙", "テレビの設定", "明るさ", "名前を変更",
                "非表示の入力を表示", "テレビ", "ノートパソコン", "パソコン",
                "ブルーレイ", "サウンドバー", "名前を入力…"});
        LANGS.put("ko", new String[]{
                "설정", "앱 추가", "네트워크", "오프라인", "소리",
                "화면", "이동", "바꾸기", "홈에서 삭제", "제거",
                "앱 정보", "화살표로 옮긴 다음 OK를 누르세요",
                "모든 앱이 이미 있습니다", "앱 추가", "%s 바꾸기",
                "배경화면", "TV 설정", "밝기", "이름 변경",
                "숨긴 입력 표시", "TV", "노트북", "PC", "블루레이",
                "사운드바", "이름 입력…"});
        LANGS.put("zh", new String[]{
                "设置", "添加应用", "网络", "未联网", "声音",
                "图像", "移动", "替换", "从主屏幕移除", "卸载",
                "应用信息", "用方向键移动，然后按 OK", "所有应用都已在这里",
                "添加应用", "替换 %s", "壁纸", "电视设置", "亮度", "重命名",
                "显示隐藏的输入", "电视", "笔记本电脑", "电脑", "蓝光",
                "条形音箱", "输入名称…"});
        LANGS.put("zh-TW", new String[]{
                "設定", "新增應用程式", "網路", "離線", "音效",
                "影像", "移動", "取代", "從主畫面移除", "解除安裝",
                "應用程式資訊", "使用方向鍵移動，然後按 OK", "所有應用程式都已在這裡",
                "新增應用程式", "取代 %s", "桌布", "電視設定", "亮度", "重新命名",
                "顯示隱藏的輸入", "電視", "筆記型電腦", "電腦", "藍光",
                "聲霸", "輸入名稱…"});
        // Hong Kong and Macau tags reuse the Traditional-script array; without these two entries,
        // zh-HK and zh-MO would fall through to the bare "zh" key and get Simplified text.
        LANGS.put("zh-HK", LANGS.get("zh-TW"));
        LANGS.put("zh-MO", LANGS.get("zh-TW"));
        LANGS.put("nl", new String[]{
                "Instellingen", "App toevoegen", "Netwerk", "Offline", "Geluid",
                "Beeld", "Verplaatsen", "Vervangen", "Van startscherm halen",
                "Verwijderen", "App-info", "Verplaats met de pijltjes en druk dan op OK",
                "Alle apps staan er al", "Een app toevoegen", "%s vervangen",
                "Achtergrond", "Tv-instellingen", "Helderheid", "Naam wijzigen",
                "Verborgen ingangen tonen", "TV", "Laptop", "PC", "Blu-ray",
                "Soundbar", "Typ een naam…"});
        LANGS.put("pl", new String[]{
                "Ustawienia", "Dodaj aplikację", "Sieć", "Offline", "Dźwięk",
                "Obraz", "Przenieś", "Zamień", "Usuń z ekranu głównego", "Odinstaluj",
                "Informacje o aplikacji", "Przesuń strzałkami, potem naciśnij OK",
                "Wszystkie aplikacje już tu są", "Dodaj aplikację", "Zamień %s",
                "Tapeta", "Ustawienia telewizora", "Jasność", "Zmień nazwę",
                "Pokaż ukryte wejścia", "Telewizor", "Laptop", "Komputer",
                "Blu-ray", "Soundbar", "Wpisz nazwę…"});
        LANGS.put("uk", new String[]{
                "Налаштування", "Додати додаток", "Мережа", "Офлайн", "Звук",
                "Зображення", "Перемістити", "Замінити", "Прибрати з головного екрана",
                "Видалити", "Інформація про додаток", "Переміщуйте стрілками, а потім натисніть OK",
                "Усі додатки вже тут", "Додати додаток", "Замінити %s",
                "Шпалери", "Налаштування телевізора", "Яскравість", "Перейменувати",
                "Показати приховані входи", "Телевізор", "Ноутбук", "ПК",
                "Blu-ray", "Саундбар", "Введіть назву…"});
    }

    /** English fallback for a language without an overlay, or a string the catalogue doesn't know. */
    static String t(String en) {
        // The locale is read on every call rather than cached, so a language change takes effect
        // on the next lookup.
        Locale loc = Locale.getDefault();
        String lg = loc.getLanguage();
        // Script-aware Chinese: Traditional-script tags get the Traditional
        // catalogue, Simplified-script tags the Simplified one; the script wins
        // over the region.
        String tag = lg + "-" + loc.getCountry();
        // Example: zh-Hant-CN first builds "zh-CN", but the script overrides it to "zh-TW";
        // zh-Hans-HK is forced to "zh" instead of the Traditional "zh-HK" entry; zh-SG with no
        // script keeps "zh-SG", misses the map, and falls back to "zh".
        if ("zh".equals(lg)) {
            // When the locale names no script, neither branch below matches and the region-based
            // tag stands.
            String script = loc.getScript();
            if ("Hant".equals(script)) tag = "zh-TW";
            else if ("Hans".equals(script)) tag = "zh";
        }
        // For a locale with no country, the tag ends in a bare hyphen, e.g. "fr-". That matches no
        // key, so the bare-language lookup on the next line handles it.
        String[] arr = LANGS.get(tag);
        // Example: es-MX builds "es-MX", which has no key, and then finds the general "es" overlay
        // here.
        if (arr == null) arr = LANGS.get(lg);
        // Languages with no overlay, English included, get the argument back unchanged.
        if (arr == null) return en;
        // EN is scanned linearly on every call and the first equal entry wins. Matching is exact
        // and case-sensitive, so text not spelled exactly as in EN, including the ellipsis
        // character, is returned as given.
        for (int i = 0; i < EN.length; i++) {
            // The bounds check keeps a short overlay from throwing ArrayIndexOutOfBoundsException;
            // the English text is used for any index past its end.
            if (EN[i].equals(en)) return i < arr.length ? arr[i] : en;
        }
        // Reached when the caller passes text absent from EN, such as an app's own label, which
        // then shows untranslated.
        return en;
    }

    /** Long weekday + day-month date pattern; fixed for English, locale-correct otherwise. */
    static String datePattern() {
        // Only the language is checked, so every English region, en-US and en-GB alike, gets the
        // same fixed pattern.
        String l = lang();
        // Example: a Monday falling on the 3rd of March renders as "Monday, 3 March", with the day
        // before the month whatever the region.
        if ("en".equals(l)) return "EEEE, d MMMM";
        // "EEEEdMMMM" asks the platform for the placement this locale expects.
        return DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEEEdMMMM");
    }
}
