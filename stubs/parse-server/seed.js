// Loads the sample data into the local Parse Server with the master key (plain REST).
// Run by start.sh right after the server answers, on a freshly created database.
const zlib = require('zlib');

const URL = 'http://localhost:1337/parse';
const HEADERS = {
  'X-Parse-Application-Id': 'YOUR_PARSE_APPLICATION_ID',
  'X-Parse-Master-Key': 'cleanit-local-master-key',
};
const CLEANER_CODE = 12115;
const DAY = 24 * 60 * 60 * 1000;

async function call(method, path, body, type) {
  const headers = { ...HEADERS, 'Content-Type': type || 'application/json' };
  const res = await fetch(URL + path, {
    method,
    headers,
    body: type ? body : JSON.stringify(body),
  });
  const json = await res.json();
  if (!res.ok) {
    throw new Error(`${method} ${path}: ${res.status} ${JSON.stringify(json)}`);
  }
  return json;
}

const create = (className, data) => call('POST', `/classes/${className}`, data);
const point = (latitude, longitude) => ({ __type: 'GeoPoint', latitude, longitude });
const date = (ms) => ({ __type: 'Date', iso: new Date(ms).toISOString() });
const pointer = (className, objectId) => ({ __type: 'Pointer', className, objectId });

// A small solid-colour PNG (16 x 16, RGB)
function png(r, g, b) {
  const size = 16;
  const crcTable = Array.from({ length: 256 }, (_, n) => {
    let c = n;
    for (let k = 0; k < 8; k++) c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
    return c >>> 0;
  });
  const crc = (buf) => {
    let c = 0xffffffff;
    for (const byte of buf) c = crcTable[(c ^ byte) & 0xff] ^ (c >>> 8);
    return (c ^ 0xffffffff) >>> 0;
  };
  const chunk = (kind, data) => {
    const len = Buffer.alloc(4);
    len.writeUInt32BE(data.length);
    const body = Buffer.concat([Buffer.from(kind), data]);
    const sum = Buffer.alloc(4);
    sum.writeUInt32BE(crc(body));
    return Buffer.concat([len, body, sum]);
  };
  const header = Buffer.alloc(13);
  header.writeUInt32BE(size, 0);
  header.writeUInt32BE(size, 4);
  header[8] = 8; // bit depth
  header[9] = 2; // RGB
  const row = Buffer.concat([Buffer.from([0]), Buffer.alloc(size * 3).map((_, i) => [r, g, b][i % 3])]);
  const pixels = Buffer.concat(Array(size).fill(row));
  return Buffer.concat([
    Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]),
    chunk('IHDR', header),
    chunk('IDAT', zlib.deflateSync(pixels)),
    chunk('IEND', Buffer.alloc(0)),
  ]);
}

async function uploadImage(name, rgb) {
  const file = await call('POST', `/files/${name}.png`, png(...rgb), 'image/png');
  return { __type: 'File', name: file.name, url: file.url };
}

// A user readable by everyone and writable by itself
async function createUser(data) {
  const user = await call('POST', '/users', { ...data, username: data.email });
  await call('PUT', `/users/${user.objectId}`, {
    ACL: { '*': { read: true }, [user.objectId]: { read: true, write: true } },
  });
  return user.objectId;
}

const open = (start, end) => [start, end];
const CLOSED = ['-1', '-1'];

const DRIVERS = [
  {
    user: { email: 'driver1@cleanit.test', password: 'driverpass', name: 'Dan Driver',
      phone: '5125550101', location: point(30.2672, -97.7431) },
    setting: { homeLocation: point(30.2700, -97.7500), radiusCurrent: 15, radiusMain: 20, apptPerHour: 2 },
    hours: { monday: open('7', '21'), tuesday: open('7', '21'), wednesday: open('7', '21'),
      thursday: open('7', '21'), friday: open('7', '21'), saturday: open('7', '21'),
      sunday: open('7', '21'), break: CLOSED },
  },
  {
    user: { email: 'driver2@cleanit.test', password: 'driverpass', name: 'Dora Driver',
      phone: '5125550102', location: point(30.2900, -97.7400) },
    setting: { homeLocation: point(30.3000, -97.7350), radiusCurrent: 15, radiusMain: 20, apptPerHour: 1 },
    hours: { monday: open('8', '18'), tuesday: open('8', '18'), wednesday: open('8', '18'),
      thursday: open('8', '18'), friday: open('8', '18'), saturday: open('9', '13'),
      sunday: CLOSED, break: open('12', '13') },
  },
];

// [serviceNumber, type, serviceName, servicePrice, pieces, image colour]
const SERVICES = [
  [1, 'Men', 'Shirt', 2.5, 1, [70, 110, 200]],
  [2, 'Men', 'Pants', 4.0, 1, [40, 60, 120]],
  [3, 'Men', 'Suit 2pc', 12.0, 2, [60, 60, 60]],
  [4, 'Women', 'Blouse', 3.5, 1, [230, 120, 170]],
  [5, 'Women', 'Dress', 9.0, 1, [180, 40, 90]],
  [6, 'Women', 'Skirt', 5.0, 1, [150, 100, 200]],
];

// [name, defaultValue]
const OPTIONS = [
  ['Hangers', 1],
  ['Light Starch', 0],
  ['Fold', 0],
];

async function main() {
  const now = Date.now();
  const summary = [];

  for (const d of DRIVERS) {
    const id = await createUser({ ...d.user, type: 'Driver', cleanerCode: CLEANER_CODE });
    await create('ProviderSetting', { user: pointer('_User', id), ...d.setting });
    await create('WorkHours', { user: pointer('_User', id), ...d.hours });
    summary.push(`Driver ${d.user.email} / ${d.user.password} (${d.user.name}, apptPerHour ${d.setting.apptPerHour})`);
  }
  await createUser({ email: 'admin@cleanit.test', password: 'adminpass', name: 'Ada Admin',
    phone: '5125550100', type: 'Admin' });
  summary.push('Admin admin@cleanit.test / adminpass');
  await createUser({ email: 'customer@cleanit.test', password: 'customerpass', name: 'Casey Customer',
    phone: '5125550199', type: 'Customer' });
  summary.push('Customer customer@cleanit.test / customerpass (no home address)');

  for (const [serviceNumber, type, serviceName, servicePrice, pieces, rgb] of SERVICES) {
    const image = await uploadImage(serviceName.toLowerCase().replace(/\W+/g, '-'), rgb);
    await create('Services', { cleanerCode: CLEANER_CODE, serviceNumber, type, serviceName,
      servicePrice, pieces, image });
  }
  summary.push('Services: ' + SERVICES.map((s) => `${s[2]} (${s[1]}) $${s[3].toFixed(2)}`).join(', '));

  for (const [name, defaultValue] of OPTIONS) {
    await create('ServiceOptions', { cleanerCode: CLEANER_CODE, name, defaultValue });
  }
  summary.push('ServiceOptions: ' + OPTIONS.map((o) => `${o[0]}=${o[1]}`).join(', '));

  const running = { startDate: date(now - 30 * DAY), endDate: date(now + 365 * DAY) };
  const PROMOS = [
    { promoCode: 'SAVE5', promoType: '$Off', promoValue: 5, minOrderAmount: 20, maxDiscount: 5, ...running },
    { promoCode: 'PCT10', promoType: '%Off', promoValue: 10, minOrderAmount: 10, maxDiscount: 20, ...running },
    { promoCode: 'FREESHIRT', promoType: 'item', promoValue: 0, itemName: 'Shirt', minOrderAmount: 0,
      maxDiscount: 10, ...running },
    { promoCode: 'LAUNCH20', promoType: 'launch%Off', promoValue: 20, minOrderAmount: 0, maxDiscount: 20,
      startDate: date(now - 90 * DAY), endDate: date(now - 30 * DAY) },
    { promoCode: 'MONTH10', promoType: 'month%Off', promoValue: 10, minOrderAmount: 40, maxDiscount: 10,
      startDate: date(now - 30 * DAY), endDate: date(now + 30 * DAY) },
  ];
  for (const p of PROMOS) {
    await create('PromoCode', { ...p, usageLeft: 100, cleanerCode: CLEANER_CODE });
  }
  summary.push('PromoCodes: SAVE5 ($Off 5, min 20), PCT10 (%Off 10, min 10, max 20), FREESHIRT (item Shirt, max 10),'
    + ' LAUNCH20 (launch%Off, ended), MONTH10 (month%Off 10, min 40, max 10, running)');

  console.log('Sample data loaded (cleanerCode 12115):\n  ' + summary.join('\n  '));
}

main().catch((e) => {
  console.error(e);
  process.exit(1);
});
