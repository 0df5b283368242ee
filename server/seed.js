// Idempotent seed through REST with the master key: ParseConfig, one Configuration row, categories.
const URL = 'http://127.0.0.1:1337/parse';
const headers = { 'X-Parse-Application-Id': 'istibdel', 'X-Parse-Master-Key': 'istibdel-master', 'Content-Type': 'application/json' };
const call = async (method, path, body) => {
  const res = await fetch(URL + path, { method, headers, body: body && JSON.stringify(body) });
  if (!res.ok) throw new Error(`${method} ${path}: ${res.status} ${await res.text()}`);
  return res.json();
};
const ensure = async (cls, where, data) =>
  (await call('GET', `/classes/${cls}?limit=1&where=${encodeURIComponent(JSON.stringify(where))}`)).results[0] ||
  call('POST', `/classes/${cls}`, data);
// The fields the app queries: Postgres finds nothing on a column that does not exist yet, where Mongo would.
const S = 'String', N = 'Number', B = 'Boolean', A = 'Array', P = c => ({ type: 'Pointer', targetClass: c });
const schema = {
  _User: { pseudo: S, fullName: S, adresse: S, avatar: S, credit: N, rate: N, blocked: B },
  _Installation: { userId: S, pushActivated: B },
  Category: { name: S, parent: P('Category'), thumbnail: S, isHidden: B, range: N, icon: S, annonceCount: N },
  Annonce: { name: S, annonceDescription: S, price: N, viewCount: N, remainingQuantity: N, quantity: N, purchases: A,
    author: P('_User'), isExchange: B, adresse: S, status: S, location: 'GeoPoint', category: P('Category'),
    categoryParent: P('Category'), tags: A, reports: A, images: A, exchangedAnnonce: A, exchange: P('Exchange'),
    purchase: P('Purchase'), country: S, locality: S, isArchived: B },
  Comment: { content: S, quantity: N, price: N, confirmPurchase: B, productPurchase: B, annonce: P('Annonce'), author: P('_User') },
  Exchange: { purchaser: P('_User'), vendor: P('_User'), annonce: P('Annonce'), exchangeAnnonce: P('Annonce') },
  Purchase: { purchaser: P('_User'), vendor: P('_User'), annonce: P('Annonce'), price: N, quantity: N },
  Rating: { review: S, rate: N, user_id: P('_User'), user_id_to: P('_User') },
  Report: { user: P('_User'), annonce: P('Annonce'), message: S },
  Tag: { title: S },
  Payment: { transactionId: S, credit: N, user: P('_User') },
};
const ptr = o => ({ __type: 'Pointer', className: 'Category', objectId: o.objectId });

(async () => {
  for (let i = 0; i < 120; i++) {
    if (await fetch(URL + '/health').then(r => r.ok, () => false)) break;
    await new Promise(r => setTimeout(r, 500));
  }
  // The server creates its own classes (_User, _Installation) as it starts: a clash there is tried again.
  for (const [cls, fields] of Object.entries(schema)) for (let t = 0; ; t++) try {
    const have = await fetch(`${URL}/schemas/${cls}`, { headers }).then(r => r.ok ? r.json() : null);
    const missing = Object.fromEntries(Object.entries(fields).filter(([f]) => !have?.fields[f])
      .map(([f, t]) => [f, typeof t === 'string' ? { type: t } : t]));
    if (Object.keys(missing).length) await call(have ? 'PUT' : 'POST', `/schemas/${cls}`, { className: cls, fields: missing });
    break;
  } catch (e) {
    if (t > 10) throw e;
    await new Promise(r => setTimeout(r, 500));
  }
  await call('PUT', '/config', { params: { android_maintenance_mode: false, android_upgrade_mandatory: false, android_latest_version: '1.1.7' } });
  await ensure('Configuration', {}, {
    conditionUse: '<h3>شروط الاستخدام</h3><p>استعمال التطبيق يعني قبول هذه الشروط.</p>',
    contacts: { email: 'contact@istibdel.local' },
    transferInformation: '<p>للتحويل البنكي راسلنا على البريد الإلكتروني.</p>',
    currencyConverter: 0.27,
  });
  const parents = [['إلكترونيات', ['هواتف', 'حواسيب']], ['ملابس', ['رجالية', 'نسائية']], ['أخرى', []]];
  for (const [i, [name, children]] of parents.entries()) {
    const p = await ensure('Category', { name, parent: { $exists: false } }, { name, range: i + 1, annonceCount: 0, thumbnail: `${URL}/category${i + 1}.png` });
    for (const child of children) await ensure('Category', { name: child, parent: ptr(p) }, { name: child, parent: ptr(p), annonceCount: 0 });
  }
  console.log('seed done');
})().catch(e => { console.error(e.message); process.exit(1); });
