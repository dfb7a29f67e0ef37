// Stand-in iPhone: a HomeKit controller (hap-controller) that pairs with the TV accessory
// and drives it, straight over its address and port.
// node iphone.js HOST PORT COMMAND... where the commands run in order:
//   pair CODE | list | key N | volume up|down | mute on|off | power 1|0 | input N | watch [SECONDS] | unpair
// Pairing data is kept in .pairing.json beside this file (or the file named by IPHONE_PAIRING).
const fs = require('fs');
const path = require('path');
const { HttpClient } = require('hap-controller');

const [host, port, ...words] = process.argv.slice(2);
const file = process.env.IPHONE_PAIRING || path.join(__dirname, '.pairing.json');
const short = (uuid) => uuid.split('-')[0].replace(/^0+/, '').toUpperCase();
const NAMES = { B0: 'Active', E7: 'ActiveIdentifier', E3: 'ConfiguredName', E8: 'SleepDiscoveryMode',
  E1: 'RemoteKey', DF: 'PowerModeSelection', '11A': 'Mute', E9: 'VolumeControlType', EA: 'VolumeSelector',
  DB: 'InputSourceType', D6: 'IsConfigured', 135: 'CurrentVisibilityState', E6: 'Identifier', 23: 'Name',
  14: 'Identify', 20: 'Manufacturer', 21: 'Model', 30: 'SerialNumber', 52: 'FirmwareRevision' };
const SERVICES = { '3E': 'AccessoryInformation', D8: 'Television', 113: 'TelevisionSpeaker', D9: 'InputSource' };

let client = new HttpClient('tv', host, Number(port),
  fs.existsSync(file) ? JSON.parse(fs.readFileSync(file, 'utf8')) : undefined);
let db = null;

// "aid.iid" of the first characteristic of this type in a service of that type.
async function find(service, type) {
  if (!db) db = await client.getAccessories();
  for (const a of db.accessories) {
    for (const s of a.services) {
      if (short(s.type) !== service) continue;
      const c = s.characteristics.find((x) => short(x.type) === type);
      if (c) return `${a.aid}.${c.iid}`;
    }
  }
  throw new Error(`no ${NAMES[type]} on the accessory`);
}

async function set(service, type, value) {
  const id = await find(service, type);
  const res = await client.setCharacteristics({ [id]: value });
  const refused = (res.characteristics || []).find((c) => c.status);
  if (refused) throw new Error(`${NAMES[type]} ${id} = ${value} refused: ${refused.status}`);
  console.log(`set ${NAMES[type]} ${id} = ${value}`);
}

async function run(cmd, arg, next) {
  switch (cmd) {
    case 'pair':
      client = new HttpClient('tv', host, Number(port));
      await client.pairSetup(arg());
      fs.writeFileSync(file, JSON.stringify(client.getLongTermData()));
      console.log(`paired with ${Buffer.from(client.getLongTermData().AccessoryPairingID, 'hex')}`);
      break;
    case 'list':
      db = await client.getAccessories();
      for (const a of db.accessories) {
        for (const s of a.services) {
          for (const c of s.characteristics) {
            const t = short(c.type);
            console.log(`${a.aid}.${c.iid} ${SERVICES[short(s.type)] || short(s.type)} ${NAMES[t] || t}`
              + ` [${c.perms.join(' ')}]${'value' in c ? ' = ' + c.value : ''}`);
          }
        }
      }
      break;
    case 'key': await set('D8', 'E1', Number(arg())); break;
    case 'volume': await set('113', 'EA', arg() === 'up' ? 0 : 1); break;
    case 'mute': await set('113', '11A', arg() === 'on'); break;
    case 'power': await set('D8', 'B0', ['1', 'on'].includes(arg()) ? 1 : 0); break;
    case 'input': await set('D8', 'E7', Number(arg())); break;
    case 'watch': {
      const ids = [await find('D8', 'B0'), await find('D8', 'E7'), await find('113', '11A')];
      client.on('event', (ev) => {
        for (const c of ev.characteristics) console.log(`event ${c.aid}.${c.iid} = ${c.value}`);
      });
      await client.subscribeCharacteristics(ids);
      console.log(`watching ${ids.join(' ')}`);
      const seconds = /^\d+$/.test(next()) ? Number(arg()) : 0;
      await new Promise((done) => { if (seconds) setTimeout(done, seconds * 1000); });
      break;
    }
    case 'unpair': {
      const data = client.getLongTermData();
      await client.removePairing(data.iOSDevicePairingID);
      fs.unlinkSync(file);
      console.log('unpaired');
      break;
    }
    default: throw new Error(`unknown command ${cmd}`);
  }
}

(async () => {
  let i = 0;
  const arg = () => { if (i >= words.length) throw new Error('missing argument'); return words[i++]; };
  const next = () => words[i] || '';
  try {
    while (i < words.length) await run(words[i++], arg, next);
  } catch (e) {
    console.log(`error: ${e.message}`);
    // A refused pair-verify leaves its connection open (hap-controller does not close it): end here.
    process.exit(1);
  }
  await client.close();
})();
