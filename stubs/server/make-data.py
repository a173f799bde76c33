#!/usr/bin/env python3
"""Writes the issue files of the stand-in server's sample data (stubs/data/files/).

Part of the stand-in for the publisher's servers (see StandInServer.java). Everything it writes
is invented for this project. For each issue of ISSUES it writes, in
data/files/<newspaper>/<issue>/<edition>/<version>/:
  issue.properties        the page sections
  cover_low.png, cover_high.png
  pages/<n>.pdf           one-page PDF, uncompressed, with a /MediaBox
  pages/<n>_thumb.png
  images/<article>.png    article pictures named in the issue SQLite
  issue.sql, issue.sqlite the issue database (SQLiteTimoneHelper's tables), built by sqlite3
  enrichments.properties and enrichments/ (link page, two gallery pictures, a video made by ffmpeg)
    for the issues marked so.
Run from anywhere: python3 stubs/server/make-data.py (needs the sqlite3 and ffmpeg commands).
"""
import os
import struct
import subprocess
import zlib
from datetime import date

HERE = os.path.dirname(os.path.abspath(__file__))
FILES = os.path.join(HERE, "..", "data", "files")

NEWSPAPER = "giornale"
MESI = ["gennaio", "febbraio", "marzo", "aprile", "maggio", "giugno", "luglio", "agosto",
        "settembre", "ottobre", "novembre", "dicembre"]

# edition -> (description, colour of its covers and thumbnails)
EDITIONS = {
    "nazionale": ("Nazionale", (44, 90, 160)),
    "metropoli": ("Metropoli", (46, 139, 87)),
}

# (edition, issue, version, with enrichments)
ISSUES = [
    ("nazionale", "20261214", "1", True),
    ("nazionale", "20261213", "1", False),
    ("nazionale", "20261212", "1", False),
    ("metropoli", "20261214", "1", True),
    ("metropoli", "20261213", "1", False),
]

# Per edition: three pages, each (section, [articles]); an article is
# (headline, subhead, subheading, text, signature, geometry (x, y, w, h) as page fractions, image).
PAGES = {
    "nazionale": [
        ("Prima pagina", [
            ("Il nuovo ponte sul fiume apre al traffico", "Infrastrutture",
             "Dopo tre anni di lavori le due sponde sono di nuovo unite",
             "Alle otto del mattino le prime auto hanno attraversato il ponte, accolte dagli applausi "
             "dei residenti. Il cantiere ha richiesto tre anni e ha impiegato sessanta operai. "
             "Il sindaco ha ringraziato i tecnici e ha annunciato una festa di quartiere per domenica.",
             "Anna Ferri", (0.06, 0.16, 0.88, 0.36), True),
            ("Previsioni: sole e vento per il fine settimana", "Meteo",
             "Temperature in calo nelle ore serali",
             "Il fine settimana sarà soleggiato con vento moderato da nord. Le temperature minime "
             "scenderanno di qualche grado, mentre le massime resteranno stabili.",
             "Redazione", (0.06, 0.58, 0.42, 0.30), False),
        ]),
        ("Cronaca", [
            ("Biblioteca civica, orari estesi per l'inverno", "Servizi",
             "Aperta anche la domenica mattina",
             "Da lunedì la biblioteca resterà aperta fino alle ventidue. La sala lettura al primo piano "
             "ospiterà un ciclo di incontri sulla storia della città.",
             "Marco Gallo", (0.06, 0.16, 0.88, 0.30), False),
        ]),
        ("Cultura", [
            ("Acquerelli al museo del porto", "Mostre",
             "Quaranta opere di artisti locali",
             "La mostra raccoglie quaranta acquerelli dedicati al mare e alle barche dei pescatori. "
             "L'ingresso è gratuito per gli studenti fino alla fine del mese.",
             "Chiara Neri", (0.06, 0.16, 0.88, 0.40), True),
        ]),
    ],
    "metropoli": [
        ("Prima pagina", [
            ("Il mercato coperto riapre in piazza", "Commercio",
             "Trenta banchi di prodotti del territorio",
             "Dopo il restauro del tetto il mercato coperto torna a ospitare i banchi di frutta, "
             "verdura e formaggi. L'orario resta dalle sette alle quattordici.",
             "Luca Bassi", (0.06, 0.16, 0.88, 0.36), True),
            ("Nuove piste ciclabili in periferia", "Mobilità",
             "Sei chilometri di percorso protetto",
             "I lavori per le nuove piste ciclabili partiranno in primavera e collegheranno la stazione "
             "ai quartieri a est.",
             "Sara Conti", (0.06, 0.58, 0.42, 0.30), False),
        ]),
        ("Città", [
            ("Un orto condiviso nel cortile della scuola", "Quartieri",
             "Gli alunni curano le aiuole con i nonni",
             "Nel cortile della scuola elementare è nato un orto condiviso: i bambini seminano e i "
             "nonni del quartiere insegnano loro come curare le piante.",
             "Paolo Riva", (0.06, 0.16, 0.88, 0.30), False),
        ]),
        ("Sport", [
            ("La squadra di pallavolo vince in trasferta", "Pallavolo",
             "Tre set a uno e primo posto in classifica",
             "Partita combattuta nel primo set, poi la squadra ha preso il controllo del gioco. "
             "Domenica prossima la sfida in casa contro la seconda in classifica.",
             "Elena Marchi", (0.06, 0.16, 0.88, 0.40), True),
        ]),
    ],
}

PAGE_W, PAGE_H = 595, 842


def issue_description(issue):
    d = date(int(issue[0:4]), int(issue[4:6]), int(issue[6:8]))
    return "%d %s %d" % (d.day, MESI[d.month - 1], d.year)


# ---------------------------------------------------------------- PNG

def png(path, w, h, background, rects=()):
    """A plain RGB picture: a background and solid rectangles (x, y, w, h, colour) in pixels."""
    rows = [bytearray(background * w) for _ in range(h)]
    for (rx, ry, rw, rh, colour) in rects:
        for y in range(max(0, ry), min(h, ry + rh)):
            for x in range(max(0, rx), min(w, rx + rw)):
                rows[y][3 * x:3 * x + 3] = bytes(colour)
    raw = b"".join(b"\x00" + bytes(r) for r in rows)

    def chunk(kind, data):
        c = kind + data
        return struct.pack(">I", len(data)) + c + struct.pack(">I", zlib.crc32(c) & 0xffffffff)

    data = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0)) \
        + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b"")
    with open(path, "wb") as f:
        f.write(data)


def page_picture(path, w, h, colour, articles):
    """A page in small: a coloured header band and a grey block where each article sits."""
    rects = [(0, 0, w, max(2, h // 10), colour)]
    for a in articles:
        gx, gy, gw, gh = a[5]
        rects.append((int(gx * w), int(gy * h), max(1, int(gw * w)), max(1, int(gh * h)), (150, 150, 150)))
    png(path, w, h, (250, 250, 245), rects)


# ---------------------------------------------------------------- PDF

def pdf_text(s):
    out = ""
    for b in s.encode("cp1252"):
        c = chr(b)
        if c in "()\\":
            out += "\\" + c
        elif b > 126 or b < 32:
            out += "\\%03o" % b
        else:
            out += c
    return out


def pdf(path, title, section, articles, colour):
    r, g, b = (c / 255.0 for c in colour)
    ops = ["%.3f %.3f %.3f rg 0 %d %d 70 re f" % (r, g, b, PAGE_H - 70, PAGE_W),
           "BT /F1 22 Tf 1 1 1 rg 30 %d Td (%s) Tj ET" % (PAGE_H - 45, pdf_text(title)),
           "BT /F1 12 Tf 0 0 0 rg 30 %d Td (%s) Tj ET" % (PAGE_H - 90, pdf_text(section))]
    for a in articles:
        gx, gy, gw, gh = a[5]
        x, top = gx * PAGE_W, PAGE_H - gy * PAGE_H
        ops.append("0.85 0.85 0.85 rg %.1f %.1f %.1f %.1f re f" % (x, top - gh * PAGE_H, gw * PAGE_W, gh * PAGE_H))
        ops.append("BT /F1 14 Tf 0 0 0 rg %.1f %.1f Td (%s) Tj ET" % (x + 8, top - 22, pdf_text(a[0])))
        ops.append("BT /F1 9 Tf 0.2 0.2 0.2 rg %.1f %.1f Td (%s) Tj ET" % (x + 8, top - 40, pdf_text(a[2])))
    content = "\n".join(ops).encode("latin-1")
    objects = [
        b"<< /Type /Catalog /Pages 2 0 R >>",
        b"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        ("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 %d %d] /Contents 4 0 R "
         "/Resources << /Font << /F1 5 0 R >> >> >>" % (PAGE_W, PAGE_H)).encode(),
        b"<< /Length %d >>\nstream\n" % len(content) + content + b"\nendstream",
        b"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
    ]
    out = bytearray(b"%PDF-1.4\n")
    offsets = []
    for i, o in enumerate(objects):
        offsets.append(len(out))
        out += b"%d 0 obj\n" % (i + 1) + o + b"\nendobj\n"
    xref = len(out)
    out += b"xref\n0 %d\n0000000000 65535 f \n" % (len(objects) + 1)
    for off in offsets:
        out += b"%010d 00000 n \n" % off
    out += b"trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n" % (len(objects) + 1, xref)
    with open(path, "wb") as f:
        f.write(out)


# ---------------------------------------------------------------- SQLite

SCHEMA = """PRAGMA page_size = 512;
CREATE VIRTUAL TABLE article_fts USING fts4(article_id, page, headline, subhead, subheading, text, signature);
CREATE TABLE element_type (id INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE element (id INTEGER PRIMARY KEY, article_id INTEGER, type_id INTEGER, content TEXT, priority INTEGER);
CREATE TABLE signature (id INTEGER PRIMARY KEY, article_id INTEGER, content TEXT, priority INTEGER);
CREATE TABLE image (id INTEGER PRIMARY KEY, article_id INTEGER, path TEXT, caption TEXT, priority INTEGER);
CREATE TABLE geometry_element (id INTEGER PRIMARY KEY, element_id INTEGER, page INTEGER, x REAL, y REAL, width REAL, height REAL, priority INTEGER);
CREATE TABLE geometry_signature (id INTEGER PRIMARY KEY, element_id INTEGER, page INTEGER, x REAL, y REAL, width REAL, height REAL, priority INTEGER);
CREATE TABLE geometry_image (id INTEGER PRIMARY KEY, element_id INTEGER, page INTEGER, x REAL, y REAL, width REAL, height REAL, priority INTEGER);
-- a jump row lines up with the geometry columns in SQLiteTimoneHelper.loadGeometry:
-- page is read as the page it sits on, to_page as the page it leads to
CREATE TABLE jump (id INTEGER PRIMARY KEY, page INTEGER, to_page INTEGER, x REAL, y REAL, width REAL, height REAL);
INSERT INTO element_type VALUES (1, 'text'), (2, 'headline'), (3, 'subheading'), (4, 'subhead'), (5, 'signature');
"""


def q(s):
    return "'" + s.replace("'", "''") + "'"


def issue_sql(edition, issue, images_path):
    lines = [SCHEMA]
    article_id = 0
    element_id = 0
    geo_id = 0
    first_article_page1 = None
    for pgnum, (section, articles) in enumerate(PAGES[edition], start=1):
        for (headline, subhead, subheading, text, signature, (gx, gy, gw, gh), has_image) in articles:
            article_id += 1
            text = "Edizione del %s. %s" % (issue_description(issue), text)
            # FTS columns have no type: ids stored as text, as SQLiteTimoneHelper.getPageArticle binds them
            lines.append("INSERT INTO article_fts (article_id, page, headline, subhead, subheading, text, signature) "
                         "VALUES ('%d', '%d', %s, %s, %s, %s, %s);" % (article_id, pgnum, q(headline), q(subhead),
                                                                  q(subheading), q(text), q(signature)))
            ids = {}
            for prio, (type_id, content) in enumerate([(4, subhead), (2, headline), (3, subheading), (1, text),
                                                       (5, signature)], start=1):
                element_id += 1
                ids[type_id] = element_id
                lines.append("INSERT INTO element VALUES (%d, %d, %d, %s, %d);"
                             % (element_id, article_id, type_id, q(content), prio))
            lines.append("INSERT INTO signature VALUES (%d, %d, %s, 1);" % (article_id, article_id, q(signature)))
            # headline band, text block and signature line inside the article's area
            geo_id += 1
            lines.append("INSERT INTO geometry_element VALUES (%d, %d, %d, %.3f, %.3f, %.3f, %.3f, 1);"
                         % (geo_id, ids[2], pgnum, gx, gy, gw, 0.06))
            geo_id += 1
            lines.append("INSERT INTO geometry_element VALUES (%d, %d, %d, %.3f, %.3f, %.3f, %.3f, 2);"
                         % (geo_id, ids[1], pgnum, gx, gy + 0.06, gw, gh - 0.10))
            geo_id += 1
            lines.append("INSERT INTO geometry_signature VALUES (%d, %d, %d, %.3f, %.3f, %.3f, %.3f, 3);"
                         % (geo_id, ids[5], pgnum, gx, gy + gh - 0.04, gw, 0.04))
            if has_image:
                path = "%s/a%d.png" % (images_path, article_id)
                lines.append("INSERT INTO image VALUES (%d, %d, %s, %s, 1);"
                             % (article_id, article_id, q(path), q("Foto: " + headline)))
                geo_id += 1
                lines.append("INSERT INTO geometry_image VALUES (%d, %d, %d, %.3f, %.3f, %.3f, %.3f, 4);"
                             % (geo_id, ids[1], pgnum, gx + gw * 0.6, gy + 0.08, gw * 0.35, gh * 0.4))
            if pgnum == 1 and first_article_page1 is None:
                first_article_page1 = (gx, gy, gw, gh)
    # one jump: just below page 1's first article, to page 2
    gx, gy, gw, gh = first_article_page1
    geo_id += 1
    lines.append("INSERT INTO jump VALUES (%d, 1, 2, %.3f, %.3f, %.3f, %.3f);"
                 % (geo_id, gx + gw - 0.2, gy + gh, 0.2, 0.04))
    return "\n".join(lines) + "\n"


# ---------------------------------------------------------------- one issue

def write_issue(edition, issue, version, enrichments):
    desc, colour = EDITIONS[edition]
    rel = "%s/%s/%s/%s" % (NEWSPAPER, issue, edition, version)
    folder = os.path.join(FILES, rel)
    os.makedirs(os.path.join(folder, "pages"), exist_ok=True)
    os.makedirs(os.path.join(folder, "images"), exist_ok=True)
    pages = PAGES[edition]

    with open(os.path.join(folder, "issue.properties"), "w", encoding="utf-8") as f:
        f.write("# sections of the pages of %s, %s, %s (made by stubs/server/make-data.py)\n"
                % (NEWSPAPER, desc, issue_description(issue)))
        for pgnum, (section, _) in enumerate(pages, start=1):
            f.write("section.%d=%s\n" % (pgnum, section))

    first = pages[0][1]
    page_picture(os.path.join(folder, "cover_high.png"), 150, 212, colour, first)
    page_picture(os.path.join(folder, "cover_low.png"), 75, 106, colour, first)
    article_id = 0
    for pgnum, (section, articles) in enumerate(pages, start=1):
        title = "Giornale di Esempio - %s - %s - pagina %d" % (desc, issue_description(issue), pgnum)
        pdf(os.path.join(folder, "pages", "%d.pdf" % pgnum), title, section, articles, colour)
        page_picture(os.path.join(folder, "pages", "%d_thumb.png" % pgnum), 60, 85, colour, articles)
        for a in articles:
            article_id += 1
            if a[6]:
                png(os.path.join(folder, "images", "a%d.png" % article_id), 48, 32, colour,
                    [(8, 8, 32, 16, (240, 240, 240))])

    sql = issue_sql(edition, issue, rel + "/images")
    with open(os.path.join(folder, "issue.sql"), "w", encoding="utf-8") as f:
        f.write(sql)
    db = os.path.join(folder, "issue.sqlite")
    if os.path.exists(db):
        os.remove(db)
    subprocess.run(["sqlite3", db], input=sql.encode("utf-8"), check=True)

    if enrichments:
        enr = os.path.join(folder, "enrichments")
        os.makedirs(enr, exist_ok=True)
        with open(os.path.join(enr, "link.html"), "w", encoding="utf-8") as f:
            f.write("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Approfondimento</title></head>\n"
                    "<body style=\"font-family:sans-serif\"><h1>Approfondimento</h1>\n"
                    "<p>Pagina collegata all'articolo in prima pagina, edizione %s del %s.</p></body></html>\n"
                    % (desc, issue_description(issue)))
        png(os.path.join(enr, "g1.png"), 160, 120, (200, 80, 60), [(20, 20, 120, 80, (250, 220, 120))])
        png(os.path.join(enr, "g2.png"), 160, 120, (60, 120, 200), [(40, 30, 80, 60, (240, 240, 240))])
        video = os.path.join(enr, "video.mp4")
        if not os.path.exists(video):
            subprocess.run(["ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i",
                            "color=c=0x%02x%02x%02x:s=64x48:d=1:r=5" % colour, "-c:v", "libx264",
                            "-pix_fmt", "yuv420p", "-movflags", "+faststart", video], check=True)
        with open(os.path.join(enr, "..", "enrichments.properties"), "w", encoding="utf-8") as f:
            f.write("# enrichments of this issue: <n>.page (1-based), <n>.type (LINK, GALLERY, VIDEO),\n"
                    "# <n>.x/.y/.width/.height (page fractions), <n>.items (files in enrichments/ or whole URLs,\n"
                    "# comma separated)\n"
                    "1.page=1\n1.type=LINK\n1.x=0.55\n1.y=0.62\n1.width=0.35\n1.height=0.10\n1.items=link.html\n"
                    "2.page=2\n2.type=GALLERY\n2.x=0.10\n2.y=0.55\n2.width=0.35\n2.height=0.20\n2.items=g1.png,g2.png\n"
                    "3.page=2\n3.type=VIDEO\n3.x=0.55\n3.y=0.55\n3.width=0.35\n3.height=0.20\n3.items=video.mp4\n")


if __name__ == "__main__":
    for (edition, issue, version, enrichments) in ISSUES:
        write_issue(edition, issue, version, enrichments)
        print("written", NEWSPAPER, issue, edition, version)
